package com.fsecure.ufo.util;

import java.util.LinkedHashMap;
import java.util.Map;

import app.control.Purchase;

/**
 * The inventory of the billing service: the owned purchases, by sku.
 */
public final class FileUtility {
    public final Map<String, Purchase> purchases = new LinkedHashMap<>();
}
