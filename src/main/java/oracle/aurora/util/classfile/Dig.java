/*
 * Wraps one parsed Raw.Class and reads its class-file structure through non-static inner views, so
 * every view shares the enclosing rawClass and the single ConstantPool built in the constructor.
 * Class covers the class as a whole, Fields and Methods hand out Member wrappers, Attributes and
 * Attribute look up named data blobs, and Code parses a code attribute whose ExceptionHandlers
 * wrap its exception table. Most getters hold an index, and ConstantPool turns it into a UTF8
 * string or a class name. Getters named Slash keep the internal '/' form, and the others return
 * '.' form.
 */
package oracle.aurora.util.classfile;

import java.io.IOException;

import oracle.aurora.util.tools.ToolException;

import sun.tools.java.Identifier;
import sun.tools.java.Type;

public class Dig
	implements Raw.JavaConstants
{
	Raw.Class rawClass;
	ConstantPool constants;
	Class clazz;
	
	public Dig( Raw.Class rawClass ){
		// A null raw class is rejected at once, so no view ever has to check rawClass for null.
		if( rawClass == null )
			throw new NullPointerException( "Dig(null)" );
		this.rawClass	= rawClass;
		constants			= new ConstantPool();
		clazz				= new Class();
	}
	
	/**
	 * Searches only the class-level attributes; Attributes.get returns null when no name matches.
	 */
	public Attribute getAttribute( String name ){
		return clazz.getAttributes().get(name);
	}
	
	public Class getClazz( ){
		return clazz;
	}
	
	public	String getName( Raw.Attribute part ){
		return constants.getString(part.nameIndex);
	}
	
	public	String getName( Raw.Member part ){
		return constants.getString(part.nameIndex);
	}
	
	public Raw.Class getRaw(){
		return rawClass;
	}
	
	public class Class
	{
		/**
		 * Built lazily by getType and then reused on every later call.
		 */
		Type type;
	
		public Attributes	getAttributes(){
			return new Attributes(rawClass.attributes);
		}
		
		public ConstantPool getConstants(){
			return constants;
		}
	
		public Fields	getFields(){
			return new Fields();
		}
		
		
		/**
		 * interfaces[x] is a constant-pool index to a Class entry, and an x outside the array
		 * throws ArrayIndexOutOfBoundsException; for example "java/io/Serializable" comes back as
		 * "java.io.Serializable".
		 */
		public	String getInterface( int x )
		{
			String	name	= constants.getClass( rawClass.interfaces[x] );
			if( name != null )
				name	= name.replace('/', '.');
			return name;
		}
		
		public	int getInterfaceCount( ) {
			return rawClass.interfaceCount;
		}
		
		public Methods	getMethods(){
			return new Methods();
		}
		
		public	int getModifiers ( ) {
			return rawClass.accessFlags;
		}
		
	    public String getName()
	    {
			String	name	= constants.getClass(rawClass.thisClass);
			if( name != null )
				name	= name.replace('/', '.');
			return name;
	    }
	    
	    public Raw.Class getRaw(){
	    	return rawClass;
	    }
	   
	    /**
	     * Same lookup as getInterface, but the name keeps its '/' separators.
	     */
	    public	String getSlashInterface( int x )
		{
			return constants.getClass( rawClass.interfaces[x] );
		}
		
	    public String getSlashName()
	    {
	    	return constants.getClass(rawClass.thisClass);
	    }
	    
	    public String getSlashSuperClass( )
	    {
	    	return constants.getClass(rawClass.superClass) ;
	    }
	    
	    public String getSuperClass( )
	    {
	    	String	name	= constants.getClass(rawClass.superClass);
	    	if( name != null )
	    		name	= name.replace('/', '.');
	    	return name;
	    }

		public Type getType(){
			if( type == null )
				type	= Type.tClass( Identifier.lookup(getName()) );
			return type;
		}
		
	   /**
	    * True if any bit of flag is set, so a mask of several flags matches when just one of them
	    * is present.
	    */
	   public boolean is( int flag )
		{
			return (rawClass.accessFlags & flag) != 0;
		}
		
	    public boolean isAbstract () { return is(ACC_ABSTRACT); }
	    public boolean isFinal() { return is(ACC_FINAL); }
	    public boolean isInterface() { return is(ACC_INTERFACE); }
	    public boolean isProtected() { return is(ACC_PROTECTED); }
		
		public	Code makeCode( Attribute att )
		{
			return	new Code(att);
		}
		
		
	}
	
	public class ConstantPool 
	{
		/**
		 * Scans linearly from index 1 and skips empty slots, checking UTF8 entries only. It
		 * returns the first matching index, or constantPool.length when nothing matches; that
		 * value is never a valid index, so callers can test for it.
		 */
		public int find( String str )
		{
			int	x		= 0;
			int	xFound	= 0;
			boolean	found;
			for( x = 1, found = false; x < rawClass.constantPool.length && !found; x++ )
			{
				Raw.Constant c	= rawClass.constantPool[x];
				if( c == null )
					continue;
				if( c.tag == CONSTANT_UTF8 )
				{
					if( str.equals(c.info) )
					{
						found	= true;
						xFound	= x;
					}
				}
			}
			return	(found == true) ? xFound : rawClass.constantPool.length;
		}
		
		/**
		 * Unlike is, this does no bounds check, so an index outside the array throws.
		 */
		public Object get( int x )
		{
			if( rawClass.constantPool[x] == null )
				return null;
				
			return rawClass.constantPool[x].info ;
		}
		
	
		/**
		 * A Class entry's info holds the index of its UTF8 name, which getRawInt reads and
		 * getString resolves. The result is null when x is not a Class entry.
		 */
		public String getClass( int x )
		{
			String	result	= null;
			if( is( x, CONSTANT_CLASS ) ){
				int	xString	= getRawInt(x);
				result	= getString(xString);
			}
			return result;
		}
		
		/**
		 * Resolves the internal name with getClass and converts it to dotted form before building
		 * the Type.
		 */
		public Type getClassType( int x )
		{
			String	name	= getClass(x);
			name	= name.replace('/', '.');
			return Type.tClass( Identifier.lookup(name));
		}
		
		/**
		 * An empty slot reports tag 0 instead of throwing.
		 */
		public int	getConstantType(int x)
		{
			if( rawClass.constantPool[x] == null )
				return 0;
				
			return rawClass.constantPool[x].tag ;
		}
		
		/**
		 * For a field or method ref, the first half of the pair is the index of the declaring
		 * Class entry.
		 */
		public String	getDeclaringClass( int x )
		{
			return getClass( getFirst(x) );
		}
		
		/**
		 * The ref's second half indexes a NameAndType pair, and that pair's second half indexes
		 * the descriptor string.
		 */
		public String getDescriptorOfRef( int x )
		{
			return getString( getSecond(getSecond(x)) );
		}
		
		public int getFirst( int i ){
			Raw.Pair	pair	= (Raw.Pair)get( i );
			return pair.first;
		}
		
		public int getInteger( int x ){
			int	result	= 0;
			if( is(x, CONSTANT_INTEGER) )
				result	= (Integer)get( x );
			return result;
		}
		
		/**
		 * Follows the same chain as getDescriptorOfRef, but takes the NameAndType's first half,
		 * which is the name.
		 */
		public String getNameOfRef( int x )
		{
			return getString( getFirst(getSecond(x)) );
		}
		
		/**
		 * Class and String entries give their one index. Pair entries pack first into the upper 16
		 * bits and second into the lower 16, so first=3 and second=7 give 0x00030007, which is
		 * 196615. Any other tag gives 0.
		 */
		public int getRawInt( int x ){
			
			int	result	= 0;
			switch( getConstantType(x) )
			{
				case	CONSTANT_CLASS:
				case	CONSTANT_STRING:
					result	= (Integer)get( x );
					break;
				case	CONSTANT_FIELD :
				case	CONSTANT_METHOD :
				case	CONSTANT_INTERFACEMETHOD:
				case	CONSTANT_NAMEANDTYPE:
				{	Raw.Pair	p	= ((Raw.Pair)get( x ));
					// Masking second keeps a negative value from sign-extending over the upper
					// half that holds first.
					result	= (p.first << 16) | (p.second&0x0000ffff);
					break;
				}
			}
			return result;
		}
		
		public int getSecond( int i ){
			Raw.Pair	pair	= (Raw.Pair)get( i );
			return pair.second;
		}
		
		public String getString( int x ){
			String	result	= null;
			if( is(x,CONSTANT_UTF8) )
				result	= (String)get( x );
			return result;
		}
		
		public Type getType( int x )
		{
			return getClassType( x );
		}
		
		/**
		 * Index 0, an index past the array or an empty slot all give false, so the getters built
		 * on is return null or 0 there instead of throwing.
		 */
		public boolean is( int x, int type )
		{
			if( x == 0 || x >= rawClass.constantPool.length || rawClass.constantPool[x] == null )
				return false;
				
			return rawClass.constantPool[x].tag == type ;
		}
		
		/**
		 * Only field, method and interface-method refs count; NameAndType and the other tags give
		 * false.
		 */
		public boolean isRef( int x )
		{
			if( x == 0 || x >= rawClass.constantPool.length || rawClass.constantPool[x] == null )
				return false;
				
			switch( rawClass.constantPool[x].tag ){
				case	CONSTANT_FIELD :
				case	CONSTANT_METHOD :
				case	CONSTANT_INTERFACEMETHOD:
				{
					return	true;
				}
			}
			return false;

		}
		
		/**
		 * Returns the stored poolCount, while find and is bound their checks by the array length.
		 */
		public int	size(){
			return rawClass.poolCount ;
		}
	}
	
	public class Fields 
	{
		public int	count(){
			return rawClass.fieldCount ;
		}
		
		public Member get( int x ){
			return	new Member(rawClass.fields[x]);
		}
		
		/**
		 * Returns the first field whose pool name equals name, or null when none does.
		 */
		public	Member	lookup( String name )
		{
			Member	result	= null;
			int		x		= 0;
			
			for( x = 0; x < rawClass.fieldCount && result == null; x++ )
			{
				Raw.Member	member	= rawClass.fields[x];
				String		memberName	= constants.getString( member.nameIndex );
				if( name.equals( memberName ) )
					result	= new Member( member );
			}
			
			return result;
		}
	}
	
	public class Methods 
	{
		public int	count(){
			return	rawClass.methodCount ;
		}
		
		public Member	get( int x ){
			return new Member(rawClass.methods[x]);
		}
	}
	
	/**
	 * Wraps one field or method entry; its name and descriptor are resolved through the shared
	 * pool.
	 */
	public class Member
	{
		Raw.Member rawMember;
		public Member( Raw.Member rawMember ){
			this.rawMember	= rawMember;
		}
	
		public Class	containingClass( ){
			return clazz;
		}
		
		public Attributes getAttributes(){
			return new Attributes(rawMember.attributes);
		}
		
		public String	getDescriptor(){
			return constants.getString(rawMember.descriptorIndex) ;
		}
		
		public int	getModifiers( ){
			return rawMember.accessFlags;
		}
		
		public String	getName( ){
			return constants.getString(rawMember.nameIndex);
		}
		
	    public Raw.Member getRaw(){
	    	return rawMember;
	    }
	    
		/**
		 * Returns null when the descriptor is missing or Type.tType throws a RuntimeException
		 * while parsing it.
		 */
		public Type	getType()
		{
			Type	type	= null;
			String descriptor	= getDescriptor();
			if( descriptor != null )
				try
				{
					type	= Type.tType(descriptor);
				}
				catch( RuntimeException e )
				{
				}
			return type;
		}
	
	   public boolean is( int flag )
		{
			return (rawMember.accessFlags & flag) != 0;
		}
		
	    public boolean	isAbstract( ) { return is(ACC_ABSTRACT); }
	    public boolean	isConstructor( ) { return getName().equals("<init>"); }
	    public boolean	isFinal( ) { return is(ACC_FINAL); }
	     
	     /**
	      * Method descriptors start with '('; for example "(I)V" gives true and a field descriptor
	      * such as "I" gives false.
	      */
	     public	boolean isMethod()
	     {
	     	boolean	result	= false;
	     	String	d		= getDescriptor();
	     	if( d != null && d.length() > 0 && d.charAt(0) == '(' )
	     		result	= true;
	     	return result;
	     }

		public boolean isNative() { return is(ACC_NATIVE); }
		public boolean isPrivate() { return is(ACC_PRIVATE); }
		public boolean isProtected() { return is(ACC_PROTECTED); }
		public boolean isPublic() { return is(ACC_PUBLIC); }
	    public boolean isStatic() { return is(ACC_STATIC); }
	    public boolean isVolatile() { return is(ACC_VOLATILE); }
	}
	
	public class Attributes
	{
		Raw.Attribute[] rawAttributes;
		
		public Attributes( Raw.Attribute[] rawAttributes ){
			this.rawAttributes = rawAttributes;
		}
		
		public	int	count(){
			return rawAttributes.length ;
		}
		
		public Attribute	get( int x ){
			return new Attribute(rawAttributes[x]);
		}
		
		/**
		 * The first attribute whose pool name equals name wins; null if none matches.
		 */
		public Attribute get( String name )
		{
			Attribute	result	= null;
			int			x		= 0;
			
			for( x = 0; x < rawAttributes.length && result == null; x++ )
			{
				String	attName	= constants.getString(rawAttributes[x].nameIndex);
				if( name.equals(attName) )
					result	= new Attribute(rawAttributes[x]);
			}
		
			return	result;
		}
	}
	
	public class Attribute
	{
		Raw.Attribute rawAttribute;
		public Attribute( Raw.Attribute rawAttribute ){
			this.rawAttribute	= rawAttribute;
		}
		
		public	byte[] getData(){
			return rawAttribute.data;
		}
		
		public	String	getName(){
			return constants.getString( rawAttribute.nameIndex );
		}
		
		public String toString(){
			return new StringBuffer("attribute ").append(getName()).toString();
		}
	}
	
	public class Code
	{
		Raw.Code rawCode;
		/**
		 * Parses the attribute's bytes as a code structure. On an IOException or ToolException
		 * rawCode stays null, and every getter below reads rawCode.
		 */
		public Code( Attribute att )
		{
			try{
				rawCode	= new Raw.Code( new Raw.RawInput(att.getData()) );
			}
			catch( IOException e ){
			}
			catch( ToolException e ){
			}
					
		}
		
		public Attributes	getAttributes()
		{
			return	new Attributes( rawCode.attributes );
		}
			
		public byte[] getBytecodes()
		{
			return	rawCode.code ;
		}
		
		public ExceptionHandlers	getExceptionHandlers()
		{
			return new ExceptionHandlers(rawCode.exceptionTable);
		}
		
		public int	getMaxLocals(){
			return	rawCode.maxLocals ;
		}
		
		public int	getMaxStack(){
			return	rawCode.maxStack ;
		}
		
	    public Raw.Code	getRaw(){
			return	rawCode ;
	    }
	}
	
	public class ExceptionHandlers
	{
		Raw.ExceptionTableEntry[] rawExceptionTable;
		public ExceptionHandlers( Raw.ExceptionTableEntry[] rawExceptionTable ){
			this.rawExceptionTable = rawExceptionTable;
		}
		
		public ExceptionHandler get( int x )
		{
			return	new ExceptionHandler( rawExceptionTable[x] );
		}
		
		public int getSize( )
		{
			return	rawExceptionTable.length ;
		}
	}
	
	public class ExceptionHandler
	{
		Raw.ExceptionTableEntry rawHandler;
		public ExceptionHandler( Raw.ExceptionTableEntry rawHandler )
		{
			this.rawHandler	= rawHandler;
		}
		
		public	int	getEndPc(){
			return rawHandler.endPc;
		}
		
		/**
		 * A catch type of 0 is not a valid pool index, so getClass returns null for it.
		 */
		public	String	getExceptionClass(){
			return constants.getClass(rawHandler.catchType) ;
		}
		
		/**
		 * Null for catch type 0, the handler of a finally block, which catches any exception.
		 */
		public	Type	getExceptionType(){
			return (rawHandler.catchType == 0) ? null : constants.getClassType(rawHandler.catchType);
		}
		
		public	int		getHandlerPc(){
			return rawHandler.handlerPc;
		}
		
	    public	Raw.ExceptionTableEntry	getRaw(){
	    	return rawHandler;
	    }
	    
		public	int	getStartPc(){
			return rawHandler.startPc ;
		}
	}
}
