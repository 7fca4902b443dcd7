-- Stand-in for built-ins of the database the code runs in, which the code's SQL calls:
-- the USER_TABLES view, the empty_blob() function and the dbms_output package.
-- stubs/db/start loads this file into every schema (MariaDB database), in Oracle mode.

-- The current user's tables: those of the schema the session works in.
create or replace view USER_TABLES as
  select upper(table_name) as TABLE_NAME
  from information_schema.tables
  where table_schema = database() and table_type = 'BASE TABLE';

-- An empty, not null, BLOB value, to be filled through its output stream.
delimiter //
create or replace function empty_blob return blob as
begin
  return '';
end;
//

-- The session's output buffer. Nothing is buffered until enable is called; put adds to the
-- current line, put_line ends it; get_line hands back the oldest complete line with status 0,
-- or status 1 when there is none. The lines live in a temporary table of the session, outside
-- any transaction (MyISAM), as the buffer is not undone by a rollback. The rest of the state
-- lives in user variables of the session: MariaDB loads a package anew after one of its
-- routines made a temporary table, which would reset package variables.
create or replace package dbms_output as
  procedure enable(buffer_size number);
  procedure put(a varchar2);
  procedure put_line(a varchar2);
  procedure get_line(line out varchar2, status out number);
end;
//
create or replace package body dbms_output as
  procedure make_buffer as
  begin
    create temporary table if not exists dbms_output$lines (
      n int auto_increment primary key, line text) engine = MyISAM;
  end;

  procedure enable(buffer_size number) as
  begin
    set @dbms_output$enabled = 1;
    set @dbms_output$limit = buffer_size;
    set @dbms_output$used = nvl(@dbms_output$used, 0);
    set @dbms_output$line = nvl(@dbms_output$line, '');
  end;

  procedure put(a varchar2) as
  begin
    if @dbms_output$enabled = 1 then
      if @dbms_output$used + nvl(length(a), 0) > @dbms_output$limit then
        signal sqlstate '45000' set mysql_errno = 20000,
          message_text = 'dbms_output: buffer overflow';
      end if;
      set @dbms_output$used = @dbms_output$used + nvl(length(a), 0);
      set @dbms_output$line = @dbms_output$line || a;
    end if;
  end;

  procedure put_line(a varchar2) as
  begin
    if @dbms_output$enabled = 1 then
      put(a);
      make_buffer;
      insert into dbms_output$lines (line) values (@dbms_output$line);
      set @dbms_output$line = '';
    end if;
  end;

  procedure get_line(line out varchar2, status out number) as
    k int;
  begin
    make_buffer;
    select min(n) into k from dbms_output$lines;
    if k is null then
      line := null;
      status := 1;
    else
      select b.line into line from dbms_output$lines b where b.n = k;
      delete from dbms_output$lines where n = k;
      set @dbms_output$used = @dbms_output$used - nvl(length(line), 0);
      status := 0;
    end if;
  end;
end;
//
delimiter ;
