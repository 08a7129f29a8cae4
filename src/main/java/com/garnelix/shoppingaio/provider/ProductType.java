package com.garnelix.shoppingaio.provider;

/**
 * Types of products we will deal with
 */
public enum ProductType {

    /**
     * Values are powers of two, so types can be combined as bit flags.
     */
    PRODUCT(1), STORE(2),
    RECENT_SEARCH(4),
    RECENT_SCAN(8);

    private int value;

    ProductType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
