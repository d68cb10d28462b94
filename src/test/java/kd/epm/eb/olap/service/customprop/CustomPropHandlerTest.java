/*
 * Checks that createPropValueForTextOrDate builds an eb_custompropertyvalue object. The number is
 * expected to be the generated id, together with the given name, the property id and the current
 * user as creater.
 */
package kd.epm.eb.olap.service.customprop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

class CustomPropHandlerTest {

    @Test
    void createsTextValueWithGeneratedIdAsNumber() {
        // Sets the user on this thread's request context, which creater is expected to match.
        RequestContext.get().setCurrUserId(42L);
        DynamicObject value = CustomPropHandler.createPropValueForTextOrDate(7L, "Blue");

        assertEquals("eb_custompropertyvalue", value.getEntityName());
        assertTrue(value.getLong("id") > 0);
        assertEquals(String.valueOf(value.getLong("id")), value.getString("number"));
        assertEquals("Blue", value.getString("name"));
        assertEquals(7L, value.getLong("property"));
        assertEquals(42L, value.getLong("creater"));
    }
}
