-- The session namespace (oracle.aurora.namespace.rdbms): its nodes (contexts and references),
-- the names that bind them, their rights, attributes and reference addresses, the package
-- sns_context that makes, links and unlinks nodes, and the root context (node 0).
-- There is one namespace for all users: the tables live in SYS, and each user's schema reaches
-- them through views of the same names. Safe to load again.

create sequence if not exists SYS.sns$node$seq$ start with 1;

-- One row per context and per reference; a reference's class, factory and flags are set after.
create table if not exists SYS.sns$inode$ (
  node number primary key,
  owner number not null,
  creation_ts date,
  last_modified date,
  class_name varchar2(1000),
  class_factory varchar2(1000),
  class_factory_location varchar2(1000),
  is_context number(1) default 0,
  shared number(1) default 0);

-- The name id under context parent binds child; binding_type 1 context, 2 reference, 3 a
-- reference to a context. A node may have several names.
create table if not exists SYS.sns$bindings$ (
  parent number not null,
  child number not null,
  id varchar2(256) not null,
  binding_type number not null,
  primary key (parent, id));
create index if not exists sns$bindings$child on SYS.sns$bindings$ (child);

-- Right type (0 read, 1 write, 2 execute) of a node granted to the user or role "SCHEMA".
create table if not exists SYS.sns$permissions$ (
  node number not null,
  "SCHEMA" number not null,
  type number not null,
  primary key (node, "SCHEMA", type));

create table if not exists SYS.sns$attributes$ (
  node number not null,
  id varchar2(256) not null,
  data blob,
  primary key (node, id));

-- The addresses of a reference in order; ref_kind 0 a string, 1 bytes.
create table if not exists SYS.sns$refaddr$ (
  node number not null,
  ref_seq number not null,
  ref_kind number not null,
  ref_type varchar2(256),
  ref_string varchar2(4000),
  ref_bytes blob,
  primary key (node, ref_seq));

-- The shared object made from a reference as last modified at timestamp, by its key.
create table if not exists SYS.sns$shared$obj$ (
  node number not null,
  timestamp date,
  "KEY" varchar2(64),
  byte_size number);

create sequence if not exists sns$shared$obj$seq$ start with 1;

create or replace view sns$inode$ as select * from SYS.sns$inode$;
create or replace view sns$bindings$ as select * from SYS.sns$bindings$;
create or replace view sns$permissions$ as select * from SYS.sns$permissions$;
create or replace view sns$attributes$ as select * from SYS.sns$attributes$;
create or replace view sns$refaddr$ as select * from SYS.sns$refaddr$;
create or replace view sns$shared$obj$ as select * from SYS.sns$shared$obj$;

-- The root context, owned by SYS; every user may read, write and look up in it.
insert ignore into SYS.sns$inode$ (node, owner, creation_ts, last_modified, is_context, shared)
  values (0, 0, sysdate, sysdate, 0, 0);
insert ignore into SYS.sns$permissions$ (node, "SCHEMA", type) values (0, 1, 0), (0, 1, 1), (0, 1, 2);

delimiter //
create or replace package sns_context as
  function mkcontext(a_parent number, a_owner number) return number;
  function mkreference(a_owner number) return number;
  procedure addperm(a_node number, a_type number, a_schema number);
  procedure link(a_parent number, a_child number, a_id varchar2, a_type number);
  procedure relink(a_parent number, a_id varchar2, a_dir varchar2, a_child number);
  procedure unlink(a_parent number, a_id varchar2);
end;
//
create or replace package body sns_context as
  -- A new node owned by a_owner, not yet bound.
  function mknode(a_owner number) return number as
    n number;
  begin
    n := nextval(SYS.sns$node$seq$);
    insert into SYS.sns$inode$ (node, owner, creation_ts, last_modified, is_context, shared)
      values (n, a_owner, sysdate, sysdate, 0, 0);
    return n;
  end;

  function mkcontext(a_parent number, a_owner number) return number as
  begin
    return mknode(a_owner);
  end;

  function mkreference(a_owner number) return number as
  begin
    return mknode(a_owner);
  end;

  procedure addperm(a_node number, a_type number, a_schema number) as
  begin
    insert ignore into SYS.sns$permissions$ (node, "SCHEMA", type) values (a_node, a_schema, a_type);
  end;

  -- A name taken already fails as a duplicate key.
  procedure link(a_parent number, a_child number, a_id varchar2, a_type number) as
  begin
    insert into SYS.sns$bindings$ (parent, child, id, binding_type)
      values (a_parent, a_child, a_id, a_type);
  end;

  -- Binds the name to a_child, in place of what it bound. The binding type is the one a_child
  -- has under another name, else that of a reference.
  procedure relink(a_parent number, a_id varchar2, a_dir varchar2, a_child number) as
    t number;
    old number;
  begin
    select max(binding_type) into t from SYS.sns$bindings$ where child = a_child;
    if t is null then
      select case when is_context = 1 then 3 else 2 end into t
        from SYS.sns$inode$ where node = a_child;
    end if;
    select max(child) into old from SYS.sns$bindings$ where parent = a_parent and id = a_id;
    if old is null or old <> a_child then
      if old is not null then
        unlink(a_parent, a_id);
      end if;
      link(a_parent, a_child, a_id, t);
    end if;
  end;

  -- Removes the name. A node left without a name goes, with its rows; a context's names go
  -- with it, and so on down.
  procedure unlink(a_parent number, a_id varchar2) as
    n number;
  begin
    create temporary table if not exists sns$unlinked$ (node number primary key);
    delete from sns$unlinked$;
    insert into sns$unlinked$
      select child from SYS.sns$bindings$ where parent = a_parent and id = a_id;
    delete from SYS.sns$bindings$ where parent = a_parent and id = a_id;
    loop
      select min(u.node) into n from sns$unlinked$ u
        where u.node <> 0
          and not exists (select 1 from SYS.sns$bindings$ b where b.child = u.node);
      exit when n is null;
      insert ignore into sns$unlinked$ select child from SYS.sns$bindings$ where parent = n;
      delete from SYS.sns$bindings$ where parent = n;
      delete from SYS.sns$permissions$ where node = n;
      delete from SYS.sns$attributes$ where node = n;
      delete from SYS.sns$refaddr$ where node = n;
      delete from SYS.sns$shared$obj$ where node = n;
      delete from SYS.sns$inode$ where node = n;
      delete from sns$unlinked$ where node = n;
    end loop;
    delete from sns$unlinked$;
  end;
end;
//
delimiter ;
