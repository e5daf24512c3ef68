// Stand-in for the Kingdee Cosmic platform: runs an operation's plug-ins over data entities.
package kd.bos.servicehelper.operation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.stub.Metadata;

/**
 * Runs the plug-ins whose class names the metadata lists for the operation key over the given
 * objects, in memory: each plug-in is made through its no-argument constructor, validators mark
 * failed rows by index in the shared result, and only the rows without errors reach the
 * transaction events and, for a form's "save", the store.
 */
public class OperationServiceHelper {
    /**
     * Runs the plug-ins listed for opKey in the metadata "operations" of entity (an entity or a form):
     * onPreparePropertys, onAddValidators, every validator over all data entities,
     * then beginOperationTransaction with the entities that got no error; "save" on a form bound to an
     * entity then stores those entities (a new one gets its id); then afterExecuteOperationTransaction.
     */
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object name : pluginNames(opKey, entity)) {
            try {
                plugins.add((AbstractOperationServicePlugIn) Class.forName((String) name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create operation plug-in " + name, e);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        plugins.forEach(p -> p.onAddValidators(validators));
        OperationResult result = new OperationResult();
        ExtendedDataEntity[] data = IntStream.range(0, objs.length).mapToObj(i -> new ExtendedDataEntity(objs[i], i))
                .toArray(ExtendedDataEntity[]::new);
        for (AbstractValidator validator : validators.getValidators()) {
            validator.initialize(entity, new ValidateContext(Metadata.entityType(entity)), data, result);
            validator.validate();
        }
        DynamicObject[] passed = IntStream.range(0, objs.length).filter(i -> !result.getErrors().containsKey(i))
                .mapToObj(i -> objs[i]).toArray(DynamicObject[]::new);
        if (passed.length > 0) {
            BeginOperationTransactionArgs args = new BeginOperationTransactionArgs(passed);
            plugins.forEach(p -> p.beginOperationTransaction(args));
            JSONObject raw = Metadata.raw(entity);
            if ("save".equals(opKey) && raw != null && raw.getString("entity") != null) {
                SaveServiceHelper.save(passed);
            }
            AfterOperationArgs after = new AfterOperationArgs();
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        }
        return result;
    }

    private static List<Object> pluginNames(String opKey, String entity) {
        JSONArray names = operation(Metadata.raw(entity), opKey);
        return names == null ? List.of() : names;
    }

    private static JSONArray operation(JSONObject raw, String opKey) {
        JSONObject operations = raw == null ? null : raw.getJSONObject("operations");
        return operations == null ? null : operations.getJSONArray(opKey);
    }
}
