/*
 * Base for one-way convertors from server to client. Subclasses supply a fresh client object
 * through factoryClient, which the inherited toClient then fills. Converting back to the server
 * form is unsupported.
 */
package com.sydeto.gwt.convertor;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractListEntityConvertor<C,S,M> implements ListEntityConvertor<C, S, M> {

	@Override
	public ArrayList<C> toClientList(List<S> server,M config) {
		// A null list yields null, not an empty list.
		if (server==null){
			return null;
		} 
		ArrayList<C> result = new ArrayList<C>(server.size());
		for (S s : server){
			result.add(toClient(factoryClient(s),s,config));
		}
		return result;
	}
	
	public C toClient(S server,M config) {
		return toClient(factoryClient(server), server, config);
	}
	
	@Override
	public S toServer(C client, S server,M config) {
		throw new UnsupportedOperationException();
	}
	
	protected abstract C factoryClient(S server);
	
	/**
	 * Maps by constant name; a name missing from T makes Enum.valueOf throw
	 * IllegalArgumentException.
	 */
	public static <T extends Enum<T>, V extends Enum<V>> T enumCast(Class<T> clazz, V source) {
        return source==null?null:Enum.valueOf(clazz, source.name());
    }
	   
	/**
	 * Maps by position, so both enums must declare their constants in the same order. For example,
	 * a source at ordinal 2 returns T's third constant. The name check runs only when assertions
	 * are enabled.
	 */
	public static <T extends Enum<T>, V extends Enum<V>> T enumCastById(Class<T> clazz, V source) {
		   if (source==null){
			   return null;
		   } 
		   assert clazz.getEnumConstants()[source.ordinal()].name().equals(source.name()) : 
			   "different names "+clazz.getEnumConstants()[source.ordinal()].name()+" and "+source.name();
		   return clazz.getEnumConstants()[source.ordinal()];
	}
}
