/* Stand-in for the host workbench's program types; a type's ordinal is its program type id. */
package com.ez.mainframe.model;

public enum ProgramType {
    UNKNOWN, COBOL, PL1, ASSEMBLER, NATURAL, EASYTRIEVE, REXX, CLIST, C, CPP, SCL, SCL_PROCEDURE, DDCL, FORTRAN, RPG,
    PROC, CSP, APS, PLX, JAVA
}
