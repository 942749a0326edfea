/*
 * Two-way mapping contract that fills the given target object and returns it.
 */
package com.sydeto.gwt.convertor;

public interface EntityConvertor<C,S,M> {
	C toClient(C client, S server,M config);
	S toServer(C client, S server,M config);
}
