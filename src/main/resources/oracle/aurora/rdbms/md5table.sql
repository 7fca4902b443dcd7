-- The MD5 digests of the class files loaded into the schema, by class name; Compiler drops the
-- row of a class file that is dropped.
create table if not exists JAVA$CLASS$MD5$TABLE (
  NAME varchar2(4000) not null,
  MD5 raw(16));
