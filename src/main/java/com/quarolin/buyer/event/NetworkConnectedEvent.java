/*
 * Bus event with no payload; MainFragment reloads its gallery thumbnails when it arrives.
 */
package com.quarolin.buyer.event;

public class NetworkConnectedEvent extends BaseBusEvent {
}
