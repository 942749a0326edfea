/*
 * Adds bulk conversion of a server list into a new client list.
 */
package com.sydeto.gwt.convertor;

import java.util.ArrayList;
import java.util.List;

public interface ListEntityConvertor<C,S,M > extends EntityConvertor<C, S,M > {
	ArrayList<C> toClientList(List<S> server,M config);
}
