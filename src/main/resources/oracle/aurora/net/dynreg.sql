-- The endpoints registered with the listener (oracle.aurora.net.DynamicRegistration).
-- Latin-1: the database stand-in limits a key to 3072 bytes, which 1000 UTF-8 characters pass.
create table if not exists AURORA$DYN$REG (
  INET_ADDRESS VARCHAR2(1000),
  PORT NUMBER,
  LISTENER VARCHAR2(2000),
  HANDLE NUMBER,
  PRESENTATION VARCHAR2(256),
  OPTIONS NUMBER,
  CONSTRAINT PK_AURORA$DYN$REG PRIMARY KEY (INET_ADDRESS, PORT)
) character set latin1;
