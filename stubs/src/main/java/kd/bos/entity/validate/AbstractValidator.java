// Stand-in for the Kingdee Cosmic platform: the base of an operation's validators.
package kd.bos.entity.validate;

import java.util.ArrayList;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {
    protected String entityKey;
    private ValidateContext validateContext;
    private ExtendedDataEntity[] dataEntities;
    private OperationResult result;

    /** Sets what to validate and where errors go (host side). */
    public void initialize(String entityKey, ValidateContext context, ExtendedDataEntity[] dataEntities, OperationResult result) {
        this.entityKey = entityKey;
        this.validateContext = context;
        this.dataEntities = dataEntities;
        this.result = result;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        result.getErrors().computeIfAbsent(dataEntity.getDataEntityIndex(), k -> new ArrayList<>()).add(message);
    }
}
