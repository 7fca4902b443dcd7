/*
 * Keeps the directives of an HTTP Cache-Control header in a table keyed by lowercase name. Each
 * value is a Vector of lowercase strings or, for flag-only directives set through setDirective,
 * the nullDirective marker. parse and parseDirective fill the table from header text, the other
 * methods edit or query it, and toString writes it back out in the Hashtable's key order.
 */
package oracle.aurora.util.http;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CacheControlHeader 
{
     private Hashtable directives;
     private String nullDirective= "XXX_NULL_HEADER";

     public CacheControlHeader() 

     {
     this(null);
     }

     public CacheControlHeader(String Header)

     {
     directives= new Hashtable(10);
     if (Header != null)
	parse(Header);
     }

     /**
      * Appends to the directive's list, starting a new list when the directive is missing or holds
      * the marker.
      */
     public void addStringDirective(String directive, String value){

     directive= directive.toLowerCase();
     value= value.toLowerCase();
     Object val= directives.get(directive);

     if ((val== null) || (! (val instanceof Vector))) 
     {
       val= new Vector(10);
       directives.put(directive,val);
     }
     ((Vector)val).addElement(value);

     }

     /**
      * Returns the first value as an int, or 0 when the directive is absent, flag-only, empty or
      * not numeric, so a 0 does not show the directive exists; isDirectiveSet does.
      */
     public int getIntDirective(String directive){
 
     directive= directive.toLowerCase();
     Object val= directives.get(directive);
     if ((val== null) || (!(val instanceof Vector)))
	return 0;

     if (((Vector)val).size()<1) 
       return 0;
     String str= (String)((Vector) val).elementAt(0);
     try
        { 
        return (Integer.parseInt(str)); 
    } catch (NumberFormatException e)
   {
    return 0;
    }

     }

     public Enumeration getStringDirective(String directive){

     directive=directive.toLowerCase(); 
     Object val= directives.get(directive);
     if ((val== null) || (! (val instanceof Vector))) 
     {
       // A missing or flag-only directive yields an empty enumeration rather than null.
       val= new Vector(10);
     }

     return ((Vector)val).elements();
     }

     public boolean isDirectiveSet(String directive){
 
     directive= directive.toLowerCase();
     Object obj= directives.get(directive);
     if (obj==null)
        return false;
     else return true;
     }

     /**
      * Splits the header at commas outside double quotes and hands each piece to parseDirective;
      * max-age=60, private="a, b" gives max-age with [60] and private with [a, b]. A trailing
      * comma leaves no final piece.
      */
     public void parse(String header)
     {

      int i=0;
      boolean inquote=false;

      int beginidx=0;

      int len= header.length();

      // only the low byte of each character is kept
      byte[] buf= new byte[len];
      header.getBytes(0,len,buf,0);

     for(i=0; i<len; i++)
     {
	char c= (char) buf[i];
	if (c=='"')
 	    inquote= !inquote;
	else if ((c== ',') && (!inquote))
	{
	  parseDirective(buf, beginidx,i);
	  beginidx= i+1;
	}
        if ((i==len-1) && (beginidx<len))
        {
	  parseDirective(buf,beginidx,i+1);
	}
     }
     }

     /**
      * Reads the name up to '=', space or tab, then stores each run of characters between spaces,
      * '=', tabs, commas and quotes as one value; a parsed directive without values, such as
      * no-cache, gets an empty Vector, not the marker.
      */
     private void parseDirective(byte[] buf, int begin, int end)  
     {
      while((begin<end) && ((buf[begin]==' ') || (buf[begin]=='\t'))) 
         begin++;
      int begintmp=begin;
 
     while ((begin<end) && (buf[begin]!='=') && (buf[begin]!= ' ') && (buf[begin]!= '\t'))
       begin++; 

     String key= new String(buf, 0, begintmp, begin-begintmp).toLowerCase();
     Vector value= new Vector(10);

     if (begin != end) { 
      while(begin<end) 
      { 
       while ((begin<end) &&(((buf[begin]==' ') || (buf[begin]=='=') || (buf[begin]=='\t') || (buf[begin]==',') || (buf[begin]=='"'))))
         begin++;
       begintmp= begin;
       while((begin<end) && (buf[begin]!=' ') && (buf[begin]!='=') && (buf[begin]!='\t') &&(buf[begin]!=',')&&(buf[begin]!='"'))
        begin++;
       if (begintmp != begin) {
         String str= new String(buf, 0, begintmp, begin-begintmp).toLowerCase();
        value.addElement(str);
      }
      }
     }
      directives.put(key, value);
     }

     public void setDirective(String directive){

     directive= directive.toLowerCase(); 
     directives.put(directive,nullDirective);
     }

     public void setIntDirective(String directive,int value){

     setStringDirective(directive, String.valueOf(value));
     }

     public void setStringDirective(String directive,String value){

     directive= directive.toLowerCase();
     value= value.toLowerCase();
     Vector val= new Vector(10);
     val.addElement(value);
     directives.put(directive,val);
     }

     /**
      * Joins the directives with commas: a flag or empty list gives the bare name, a single
      * numeric value gives name=60, and any other list gives a quoted, comma-joined value such as
      * private="a,b"; with no directives the result is empty.
      */
     public String toString(){

     boolean first=true;
     Enumeration keys= directives.keys();
     StringBuffer buf= null;

     while(keys.hasMoreElements()){
        String key= (String) keys.nextElement();
      
 	Object val= directives.get(key);
	if (buf==null)
	     buf= new StringBuffer(key);
     else buf.append(new StringBuffer(",").append(key).toString());
	if (val==nullDirective) continue;
	if (!(val instanceof Vector)) continue;
        first=true;
	Enumeration elems= ((Vector)val).elements();
    if (elems.hasMoreElements())
      while(elems.hasMoreElements())
       {
	String v= (String)elems.nextElement();
	if (first)
    {
    if (((Vector)val).size() ==1)
     {
     try { 
         Integer.valueOf(v);
         buf.append(new StringBuffer("=").append(v).toString());
         // Leaving the loop here keeps first true, so no closing quote follows the unquoted
         // number.
         break;
       } catch (NumberFormatException e) {
          //do nothing
       }
 	    } 
        buf.append(new StringBuffer("=\"").append(v).toString());
    first=false;
    }
	else buf.append(new StringBuffer(",").append(v).toString());
      }
   if (!first) buf.append("\"");
   }

   return (buf==null) ? "" : buf.toString();
   }
   
   }
