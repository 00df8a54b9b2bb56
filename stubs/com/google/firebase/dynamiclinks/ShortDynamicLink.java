// Stand-in for Firebase Dynamic Links' ShortDynamicLink (never made here: shortening needs the shut-down service).
package com.google.firebase.dynamiclinks;

public interface ShortDynamicLink {
}
