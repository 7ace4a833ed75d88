/*
 * Declares an empty interface, so implementing it requires no methods.
 */
package com.quarolin.buyer.picture.adapter;

public interface ImageDetailsPagerAdapterInterface {
}
