/*
 * Tests SvcConditionMatcher.isMatchFilterConditions against an unsaved bill with a saved supplier
 * reference, a multi-language title and two entry rows. Conditions can reach reference fields and
 * entry fields, and they are combined with and/or. The assertions show that a condition on an
 * entry field holds when any row meets it.
 */
package kd.bos.svc.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SvcConditionMatcherTest {

    private static DynamicObject bill() {
        // The supplier is saved first so that the bill's reference points to a stored row; the
        // bill itself is never saved.
        DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("svc_matchsupplier");
        supplier.set("name", "Acme");
        SaveServiceHelper.save(new DynamicObject[]{supplier});
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("svc_matchbill");
        bill.set("billno", "B4301");
        bill.set("supplier", supplier);
        LocaleString title = new LocaleString("订单");
        title.put("en_US", "Order");
        bill.set("title", title);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // The entry quantities are 3 and 12, so "> 10" matches through the second row and "> 20"
        // matches no row.
        for (int qty : new int[]{3, 12}) {
            DynamicObject row = new DynamicObject(entries.getItemType());
            row.set("qty", new BigDecimal(qty));
            entries.add(row);
        }
        return bill;
    }

    private static boolean match(DynamicObject bill, FilterCondition condition) {
        return SvcConditionMatcher.isMatchFilterConditions(condition, bill);
    }

    @Test
    void anyCombinationOfValuesMayMeetTheCondition() {
        DynamicObject bill = bill();
        assertTrue(match(bill, new FilterCondition().add(null, "billno", "=", "B4301").add("and", "entryentity.qty", ">", 10)));
        assertFalse(match(bill, new FilterCondition().add(null, "entryentity.qty", ">", 20)));
        // The title holds a second-language value "Order", and matching on it succeeds.
        assertTrue(match(bill, new FilterCondition().add(null, "supplier.name", "=", "Acme").add("and", "title", "=", "Order")));
        assertTrue(match(bill, new FilterCondition().add(null, "supplier.name", "in", List.of("X", "Acme"))));
        // Both operands are false, so the "or" combination fails.
        assertFalse(match(bill, new FilterCondition().add(null, "title", "=", "Nope").add("or", "billno", "=", "B9")));
        // An unknown entry field throws KDException.
        assertThrows(KDException.class, () -> match(bill, new FilterCondition().add(null, "entryentity.nofield", "=", 1)));
        // An added row of another type without qty does not stop the qty-12 row from matching.
        bill.getDynamicObjectCollection("entryentity").add(new DynamicObject(new EntityType("row", "row", null)));
        assertTrue(match(bill, new FilterCondition().add(null, "entryentity.qty", ">", 10)));
    }
}
