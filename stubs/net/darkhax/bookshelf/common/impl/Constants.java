// Stand-in for Bookshelf's Constants: SERVER_REVISION goes up when the server reloads data.
package net.darkhax.bookshelf.common.impl;

public final class Constants {

    public static int SERVER_REVISION;

    private Constants() {
    }
}
