/*
 * Converts procedure parameters. It reuses the column convertor for the shared column fields and
 * then maps the parameter-direction enum between the client and server types through the inherited
 * enumCast.
 */
package com.sydeto.dbmaster.gwt.module.database.convertor;

import com.sydeto.dbmaster.gwt.module.database.client.model.UIParameter;
import com.sydeto.dbmaster.model.Parameter;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;

public class ParameterConvertor extends AbstractListEntityConvertor<UIParameter, Parameter, Object> {

  public static final ParameterConvertor INSTANCE = new ParameterConvertor();

  private ParameterConvertor() {
  }

  @Override
  public UIParameter toClient(UIParameter client, Parameter server, Object bean) {
    // The bean is passed on, so ColumnConvertor.ALL_NAME also owner-qualifies parameter names.
    ColumnConvertor.INSTANCE.toClient(client, server, bean);
    client.setParamType(enumCast(UIParameter.ParamType.class,server.getParamType()));
    return client;
  }

  @Override
  public Parameter toServer(UIParameter client, Parameter server, Object bean) {
    ColumnConvertor.INSTANCE.toServer(client, server, bean);
    // Unlike the column fields, the parameter type is written back to the server entity.
    server.setParamType(enumCast(Parameter.ParamType.class,client.getParamType()));
    return server;
  }

  @Override
  protected UIParameter factoryClient(Parameter server) {
    return new UIParameter();
  }

}
