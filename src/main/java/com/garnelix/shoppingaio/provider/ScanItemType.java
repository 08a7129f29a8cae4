/*
 * Enumerates kinds of scan result, each with a service name and a numeric type.
 */
package com.garnelix.shoppingaio.provider;

public enum ScanItemType {
    SCAN_ITEMS_EXACT("exact", 6),
    SCAN_ITEMS_RELAXED("relaxed", 7),
    SCAN_ITEMS_GOOGLE("googlebase", 3),
    SCAN_ITEMS_BING("bing", 4),
    SCAN_ITEMS_NEARBY("local", 5),
    SCAN_ITEM("bogus", 2),
    ;

    private final String name;
    private final int type;
    private String label;

    private ScanItemType(String name, int type) {
        this.name = name;
        this.type = type;
        // Built once so toString only returns it: SCAN_ITEMS_EXACT prints as
        // [ScanItemType-6-exact].
        this.label = "[" + ScanItemType.class.getSimpleName() + "-" + type + "-" + name + "]";
    }

    public String getName() {
        return name;
    }

    public final int getType() {
        return type;
    }

    @Override
    public final String toString() {
        return label;
    }
}
