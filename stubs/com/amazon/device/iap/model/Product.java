// Stand-in for Amazon IAP's Product (none exist here: the stand-in store sells nothing).
package com.amazon.device.iap.model;

public abstract class Product {
}
