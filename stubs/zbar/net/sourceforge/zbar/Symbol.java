package net.sourceforge.zbar;

/**
 * Stand-in for ZBar's decoded symbol: the text that a code carried.
 */
public class Symbol {
    /**
     * Keeps the text only; ZBar's Symbol also gives the code's type.
     */
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
