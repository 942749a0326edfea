/*
 * Routes conversion of a node that is either a model or a model data source to the matching
 * convertor. The two directions decide differently: toClient checks the server entity's class,
 * while toServer checks whether the client node's isModel() is non-null. Any server entity that is
 * not a Model is cast to ModelDataSource, and factoryClient makes the same split by server class.
 */
package com.sydeto.dbmaster.gwt.module.database.convertor;

import com.sydeto.dbmaster.gwt.module.database.client.model.UIModel;
import com.sydeto.dbmaster.gwt.module.database.client.model.UIModelDataSource;
import com.sydeto.dbmaster.gwt.module.database.client.model.UIModelObject;
import com.sydeto.dbmaster.model.Model;
import com.sydeto.dbmaster.model.ModelDataSource;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.persistence.custom.BaseCustomEntity;

public class ModelObjectConvertor extends AbstractListEntityConvertor<UIModelObject, BaseCustomEntity,String> {

    public static final ModelObjectConvertor INSTANCE = new ModelObjectConvertor();
    public static final String COPY_CHILDREN = "copyChildren";
   
    private ModelObjectConvertor(){}
    
    @Override
    public UIModelObject toClient(UIModelObject object, BaseCustomEntity serverObj,String bean) {
        if(serverObj instanceof Model){
            Model server = (Model)serverObj;
            // The node's isModel() result is the object ModelConvertor fills. The bean is passed
            // on unchanged, so COPY_CHILDREN attaches the model's data sources.
            UIModel client=object.isModel();

            return ModelConvertor.INSTANCE.toClient(client, server,bean);
        }
        else{
            ModelDataSource server = (ModelDataSource)serverObj;
            UIModelDataSource client = object.isDataSource();
            return ModelDataSourceConvertor.INSTANCE.toClient(client, server,bean);
        }
    }
    
    @Override
    public BaseCustomEntity toServer(UIModelObject object, BaseCustomEntity serverObj,String bean) {
        // The client node and the server entity must be of the same kind; a model node paired with
        // a data-source entity fails on the cast below.
        if(object.isModel()!=null){
            Model server = (Model)serverObj;
            UIModel client=object.isModel();
            return ModelConvertor.INSTANCE.toServer(client, server,bean);
        }
        else{
            ModelDataSource server = (ModelDataSource)serverObj;
            UIModelDataSource client=object.isDataSource();
            return ModelDataSourceConvertor.INSTANCE.toServer(client, server,bean);
        }
    }
    @Override
    protected UIModelObject factoryClient(BaseCustomEntity server) { 
        return server instanceof Model?ModelConvertor.INSTANCE.factoryClient((Model)server):ModelDataSourceConvertor.INSTANCE.factoryClient((ModelDataSource) server);
    }
}
