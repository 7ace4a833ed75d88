/*
 * Bus event with no payload and no fields of its own.
 */
package com.quarolin.buyer.event;

public class NetworkDisconnectedEvent extends BaseBusEvent {
}
