package com.velrerix.tcruntime.instance.internal.getruntime;

import com.velrerix.tcruntime.instance.internal.ContextValidator;
import com.velrerix.tcruntime.instance.internal.ValidationException;

/**
 * Validator for {@link GetRuntimeContext}.
 */
public class GetRuntimeContextValidator implements ContextValidator<GetRuntimeContext> {
	
	@Override
	public void validate(GetRuntimeContext context) throws ValidationException {
		if(context.hasKey()) {
			// make sure the given key does not have a space
			if(context.getKey().contains(" ")) {
				throw new ValidationException("Version can not contain a space");
			}
		}
	}

}
