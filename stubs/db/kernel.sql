-- Stand-in for the database kernel's dictionary of principals and long names (the Java side is
-- stubs/java/standin/kernel): users and roles with their numbers and password verifiers, the
-- roles granted to users and to other roles, and the short names of long Java names.
-- stubs/db/start loads this file into every schema at every start, with the session variables
-- @DB_USER and @DB_PASSWORD set; the tables live in SYS alone and loading again changes nothing
-- but the login user's password, which follows DB_PASSWORD.
--
-- A test makes a user or role, and grants a role, with the procedures below (names as the
-- database keeps them: upper case unless quoted), over the session's connection:
--   call SYS.KERNEL$CREATE_USER('SCOTT', 'tiger');     -- the next free number
--   call SYS.KERNEL$CREATE_ROLE('CLERK');
--   call SYS.KERNEL$GRANT_ROLE('SCOTT', 'CLERK', 1);   -- 1: a default role, 0: not
-- (or inserts rows itself; the verifier is SYS.KERNEL$VERIFIER(name, password)).

-- Users and roles. 0 is SYS, 1 PUBLIC (the group of all users); VERIFIER is null where no
-- password lets one in.
create table if not exists SYS.KERNEL$PRINCIPAL (
  NUM number(10) primary key,
  NAME varchar2(128) not null unique,
  IS_ROLE number(1) default 0 not null,
  VERIFIER varchar2(64));

-- ROLE granted to GRANTEE, a user or a role; a default role is enabled when the user logs in.
create table if not exists SYS.KERNEL$ROLE_GRANT (
  GRANTEE number(10) not null,
  ROLE number(10) not null,
  IS_DEFAULT number(1) default 1 not null,
  primary key (GRANTEE, ROLE));

-- Long Java names (over 30 bytes) and the short names that stand for them.
create table if not exists SYS.KERNEL$LONG_NAME (
  SHORT_NAME varchar2(30) primary key,
  LONG_NAME varchar2(4000) not null);

-- Schema objects (standin.kernel.Store): sources (KIND 28), classes (29), resources (30),
-- synonyms (5) and shared data (56) by owner and name. NAME is the Java name, SHORT_NAME the
-- database name that stands for it (see KERNEL$LONG_NAME). CONTENT holds the source text in
-- UTF-8, the class file, the resource's bytes or the serialized shared object; STATUS is 1 VALID
-- or 5 INVALID; FLAGS the Handle flag bits; RESOLVER the resolver's text form, as
-- ((pattern SCHEMA)...); DERIVED_FROM the OBJN of the source a class or resource came from;
-- TARGET/TARGET_OWNER a synonym's target; the NCOMP_* names the native-compile names of a class.
create table if not exists SYS.KERNEL$OBJECT (
  OBJN number(10) primary key,
  OWNER number(10) not null,
  KIND number(3) not null,
  SHORT_NAME varchar2(30) not null,
  NAME varchar2(1000) not null,
  CONTENT longblob,
  STATUS number(2) not null,
  FLAGS number(10) default 0 not null,
  RESOLVER clob,
  DERIVED_FROM number(10),
  TARGET varchar2(1000),
  TARGET_OWNER number(10),
  NCOMP_DLL varchar2(128),
  NCOMP_FUNCTION varchar2(128),
  NCOMP_LIB varchar2(128),
  NCOMP_SOURCE varchar2(128),
  unique (OWNER, KIND, SHORT_NAME));
create sequence if not exists SYS.KERNEL$OBJECT_SEQ start with 1000;

-- The image of a resolved class as the VM keeps it (its code rewritten by the bytecode optimizer).
alter table SYS.KERNEL$OBJECT add column if not exists VM_IMAGE longblob;

-- The names of the classes a source declares, as the compiler read them when it was stored.
create table if not exists SYS.KERNEL$DECLARED (
  OBJN number(10) not null,
  NAME varchar2(4000) not null);

-- The errors and warnings (ATTRIBUTE) of an object's last creation, compile or resolution.
create table if not exists SYS.KERNEL$ERROR (
  OBJN number(10) not null,
  SEQ number(10) not null,
  ATTRIBUTE varchar2(7) not null,
  TEXT varchar2(4000) not null);

-- The names of the classes a class file refers to.
create table if not exists SYS.KERNEL$REFERENCE (
  OBJN number(10) not null,
  NAME varchar2(4000) not null);

-- Execute privilege on an object, granted to a user or role.
create table if not exists SYS.KERNEL$EXECUTE_GRANT (
  OBJN number(10) not null,
  GRANTEE number(10) not null,
  WITH_GRANT number(1) default 0 not null,
  primary key (OBJN, GRANTEE));

-- Classes whose state the VM saved for hot loading (HotLoader.save).
create table if not exists SYS.KERNEL$HOT_LOADED (
  NAME varchar2(4000) not null);

-- SYS is the stand-in database's own sys schema, whose tables default to a case-blind
-- utf8mb3 collation; names here are exact and may hold any character.
alter table SYS.KERNEL$PRINCIPAL convert to character set utf8mb4 collate utf8mb4_bin;
alter table SYS.KERNEL$LONG_NAME convert to character set utf8mb4 collate utf8mb4_bin;
alter table SYS.KERNEL$OBJECT convert to character set utf8mb4 collate utf8mb4_bin;
alter table SYS.KERNEL$REFERENCE convert to character set utf8mb4 collate utf8mb4_bin;
alter table SYS.KERNEL$HOT_LOADED convert to character set utf8mb4 collate utf8mb4_bin;
alter table SYS.KERNEL$DECLARED convert to character set utf8mb4 collate utf8mb4_bin;
alter table SYS.KERNEL$ERROR convert to character set utf8mb4 collate utf8mb4_bin;

delimiter //
-- A user's password verifier: the hex SHA-256 of the upper-case name followed by the password
-- (standin.kernel.Dictionary.verifier computes the same).
create or replace function SYS.KERNEL$VERIFIER(user_name varchar2, password varchar2)
  return varchar2 as
begin
  return sha2(upper(user_name) || password, 256);
end;
//
create or replace procedure SYS.KERNEL$CREATE_USER(user_name varchar2, password varchar2) as
begin
  insert into SYS.KERNEL$PRINCIPAL (NUM, NAME, IS_ROLE, VERIFIER)
    select max(NUM) + 1, user_name, 0, SYS.KERNEL$VERIFIER(user_name, password)
    from SYS.KERNEL$PRINCIPAL;
end;
//
create or replace procedure SYS.KERNEL$CREATE_ROLE(role_name varchar2) as
begin
  insert into SYS.KERNEL$PRINCIPAL (NUM, NAME, IS_ROLE, VERIFIER)
    select max(NUM) + 1, role_name, 1, null from SYS.KERNEL$PRINCIPAL;
end;
//
create or replace procedure SYS.KERNEL$GRANT_ROLE(grantee_name varchar2, role_name varchar2,
                                                  is_default number) as
begin
  insert into SYS.KERNEL$ROLE_GRANT (GRANTEE, ROLE, IS_DEFAULT)
    select g.NUM, r.NUM, is_default from SYS.KERNEL$PRINCIPAL g, SYS.KERNEL$PRINCIPAL r
    where g.NAME = grantee_name and r.NAME = role_name and r.IS_ROLE = 1;
end;
//
delimiter ;

insert ignore into SYS.KERNEL$PRINCIPAL (NUM, NAME, IS_ROLE, VERIFIER) values
  (0, 'SYS', 0, null),
  (1, 'PUBLIC', 1, null),
  (2, 'JAVASYSPRIV', 1, null),
  (3, 'JAVAUSERPRIV', 1, null),
  (4, 'AURORA$ORB$UNAUTHENTICATED', 0,
   SYS.KERNEL$VERIFIER('AURORA$ORB$UNAUTHENTICATED', 'INVALID'));
-- JAVASYSPRIV holds JAVAUSERPRIV; SYS has JAVASYSPRIV.
insert ignore into SYS.KERNEL$ROLE_GRANT (GRANTEE, ROLE, IS_DEFAULT) values (2, 3, 1), (0, 2, 1);

-- The login user (DB_USER, in upper case) with the password DB_PASSWORD and the default role
-- JAVASYSPRIV.
insert into SYS.KERNEL$PRINCIPAL (NUM, NAME, IS_ROLE, VERIFIER)
  select m.NUM, upper(@DB_USER), 0, null
  from (select max(NUM) + 1 as NUM from SYS.KERNEL$PRINCIPAL) m
  where @DB_USER is not null
    and not exists (select 1 from SYS.KERNEL$PRINCIPAL where NAME = upper(@DB_USER));
update SYS.KERNEL$PRINCIPAL set VERIFIER = SYS.KERNEL$VERIFIER(NAME, @DB_PASSWORD)
  where NAME = upper(@DB_USER);
insert ignore into SYS.KERNEL$ROLE_GRANT (GRANTEE, ROLE, IS_DEFAULT)
  select NUM, 2, 1 from SYS.KERNEL$PRINCIPAL where NAME = upper(@DB_USER);
