/*
 * Copies the id and update timestamp between client and server entities. The server side is
 * written through reflection on fields declared in BaseEntity, which are looked up once when the
 * singleton is created.
 */
package com.sydeto.gwt.convertor;

import com.sydeto.persistence.BaseEntity;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.sydeto.service.core.exception.IllegalStateApiException;

import java.lang.reflect.Field;

public final class BaseEntityConvertor implements EntityConvertor<UIBaseEntity, BaseEntity,Object> {
    
	public static final BaseEntityConvertor INSTANCE = new BaseEntityConvertor();
	
	private final Field id;
	private final Field updated;
	
	/**
	 * A failed field lookup throws IllegalStateApiException, which makes class initialization
	 * fail.
	 */
	private BaseEntityConvertor(){
		try {
			id=BaseEntity.class.getDeclaredField("id");
			id.setAccessible(true);
			updated=BaseEntity.class.getDeclaredField("updated");
			updated.setAccessible(true);
		} catch (Exception e) {
			throw new IllegalStateApiException(e);
		}
	}
	
	@Override
	public UIBaseEntity toClient(UIBaseEntity client, BaseEntity server,Object config) {
		client.setId(server.getId());
		client.setUpdated(server.getUpdated());
		return client;
	}
	
	@Override
	public BaseEntity toServer(UIBaseEntity client, BaseEntity server,Object config) {
		try {
			// A null client id is stored as 0.
			id.set(server,client.getId()!=null?client.getId().longValue():0L);
			updated.set(server,client.getUpdated());
		} catch (Exception e) {
			throw new IllegalStateApiException(e);
		}
		return server;
	}
}
