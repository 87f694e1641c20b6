/* Stand-in for the host workbench's kinds of repository database server. */
package com.ez.ezsource.connection;

public enum ServerType {
    SqlServer("sqlserver"), Db2("db2"), Db2Z("db2z");

    private final String name;

    ServerType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
