-- The permission policy table of Java in the database (oracle.aurora.rdbms.security.PolicyTable)
-- and the sequence of its keys; stubs/db/start loads this file at every start.
-- kind# 0 grant, 1 restriction; grantee# and type_schema# are owner numbers; status# 2 active,
-- 3 inactive. Names holding '#', and KEY, are quoted: MariaDB reads '#' as a comment sign.
create sequence if not exists SYS.JAVA$POLICY$SEQUENCE$ start with 1 increment by 1 nocache;

create table if not exists SYS.JAVA$POLICY$ (
  "kind#" number(1) not null,
  "grantee#" number(10) not null,
  "type_schema#" number(10) not null,
  type_name varchar2(4000) not null,
  name varchar2(4000),
  action varchar2(4000),
  "status#" number(1) not null,
  "key" number(19) primary key
) character set utf8mb4 collate utf8mb4_bin;

-- The base of the policy, added where no row of the same kind, grantee, type and name is
-- there: SYS (0), whose domain ends every access context without owners, holds the system's
-- permission types, and SYS and the role JAVASYSPRIV (2 in the kernel stand-in) may grant and
-- restrict every permission type that SYS owns.
create temporary table JAVA$POLICY$BASE (grantee number(10), type_name varchar2(4000),
                                         name varchar2(4000), action varchar2(4000));
insert into JAVA$POLICY$BASE values
  (0, 'oracle.aurora.rdbms.security.PolicyTablePermission', '0:*', null),
  (2, 'oracle.aurora.rdbms.security.PolicyTablePermission', '0:*', null),
  (0, 'java.io.FilePermission', '<<ALL FILES>>', 'read,write,execute,delete'),
  (0, 'java.net.SocketPermission', '*', 'connect,resolve,accept,listen'),
  (0, 'java.util.PropertyPermission', '*', 'read,write'),
  (0, 'java.lang.RuntimePermission', '*', null),
  (0, 'java.lang.reflect.ReflectPermission', '*', null),
  (0, 'java.security.SecurityPermission', '*', null),
  (0, 'java.net.NetPermission', '*', null),
  (0, 'java.io.SerializablePermission', '*', null),
  (0, 'java.util.logging.LoggingPermission', 'control', null);
insert into SYS.JAVA$POLICY$ ("kind#", "grantee#", "type_schema#", type_name, name, action, "status#", "key")
  select 0, b.grantee, 0, b.type_name, b.name, b.action, 2, SYS.JAVA$POLICY$SEQUENCE$.nextval
  from JAVA$POLICY$BASE b
  where not exists (select 1 from SYS.JAVA$POLICY$ p
                    where p."kind#" = 0 and p."grantee#" = b.grantee and p."type_schema#" = 0
                      and p.type_name = b.type_name and p.name = b.name);
drop temporary table JAVA$POLICY$BASE;
commit;
