-- Stand-in for the installed application's database (BD/datos.db), which this project does not hold.
CREATE TABLE USUARIOS (
    USUARIO       TEXT,
    CONTRASENIA   TEXT,
    CONTRASENIA2  TEXT,
    ADMINISTRADOR INTEGER
);
INSERT INTO USUARIOS VALUES ('admin', 'x', 'y', 1);
INSERT INTO USUARIOS VALUES ('admin2', 'x', 'y', 1);
INSERT INTO USUARIOS VALUES ('cajero', 'x', 'y', 0);
