package kd.epm.eb.olap.service.customprop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

class CustomPropHandlerTest {

    @Test
    void createsTextValueWithGeneratedIdAsNumber() {
        RequestContext.get().setCurrUserId(42L);
        DynamicObject first = CustomPropHandler.createPropValueForTextOrDate(7L, "Blue");
        DynamicObject second = CustomPropHandler.createPropValueForTextOrDate(7L, "Red");

        assertEquals("eb_custompropertyvalue", first.getEntityName());
        assertEquals(String.valueOf(first.getLong("id")), first.getString("number"));
        assertNotEquals(first.getLong("id"), second.getLong("id"));
        assertEquals("Blue", first.getString("name"));
        assertEquals(7L, first.getLong("property"));
        assertEquals(42L, first.getLong("creater"));
    }
}
