/*
 * Serves the current project's contacts: paged searches over a native query scoped by project id,
 * and single-contact reads and writes through BaseServiceImpl. Every method is transactional and
 * role-checked, and deleting requires FULL_CONTROL. The name-based page lookup counts the contacts
 * that sort before a name and then reuses the general paged search with that page's offset.
 * Creating takes the project from the request context; saving keeps the stored project.
 */
package com.sydeto.inventory.impl;

import com.sydeto.dbmaster.core.Permission.Role;
import com.sydeto.inventory.api.ContactService;
import com.sydeto.inventory.model.Contact;
import com.sydeto.persistence.custom.api.OrderBy;
import com.sydeto.persistence.custom.api.SqlCustomSearch;
import com.sydeto.persistence.custom.api.StandardField;
import com.sydeto.persistence.custom.api.StandardField.Type;
import com.sydeto.persistence.custom.search.search.node.ExpressionTerminal.Operator;
import com.sydeto.persistence.custom.search.search.node.ExpressionTerminalCustom;
import com.sydeto.persistence.custom.search.search.node.KeyCustomStrict;
import com.sydeto.persistence.custom.search.search.node.SqlCustomSearchImpl;
import com.sydeto.persistence.custom.search.search.node.ValueCustom;
import com.sydeto.persistence.custom.search.search.node.VariantValue;
import com.sydeto.persistence.util.SliceList;
import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.sydeto.service.core.helper.BaseServiceImpl;
import com.sydeto.service.core.search.SqlBuilder;
import com.google.inject.persist.Transactional;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class ContactServiceImpl extends AbstractService implements ContactService {

    /**
     * Every list query starts from this project filter, and each Query built from it must bind
     * projectId, counts included.
     */
    private static final String CONTACT_SQL = "SELECT c.* FROM inv_contact c WHERE c.project_id=:projectId";

    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL, Role.READONLY})
    public Slice<Contact> getContactList(QueryRequest request) {
        SqlCustomSearch<Contact> customSearch = new SqlCustomSearchImpl<>(SqlBuilder.tryFromString(CONTACT_SQL),
                request, Contact.class, StandardField.standard("Last Change Date", "c.updated", Type.DATE));
        EntityManager em = getEm();
        Query query = customSearch.getQuery(em);
        query.setParameter("projectId", getContext().getCurrentProjectId());
        @SuppressWarnings("unchecked")
        List<Contact> resultList = query.getResultList();
        query = customSearch.getCountQuery(em);
        query.setParameter("projectId", getContext().getCurrentProjectId());
        int totalSize = ((Number)query.getSingleResult()).intValue();
        return new SliceList<>(resultList, request.getOffset(), totalSize);
    }

    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL, Role.READONLY})
    public Slice<Contact> getContactList(int offset, int limit, String name) {
        // The contacts sorting before name decide the page.
        QueryRequest qr = new QueryRequest();
        // Matches contacts whose ContactName is strictly less than the given name, so the count
        // below is the number of contacts sorting ahead of it.
        qr.setQueryExpression(new ExpressionTerminalCustom(new KeyCustomStrict("ContactName"), Operator.LT, new ValueCustom(new VariantValue(name), true)));
        SqlCustomSearch<Contact> customSearch = new SqlCustomSearchImpl<>(SqlBuilder.tryFromString(CONTACT_SQL), qr, Contact.class);
        Query query = customSearch.getCountQuery(getEm());
        query.setParameter("projectId", getContext().getCurrentProjectId());
        int lessSize = ((Number)query.getSingleResult()).intValue();
        // limit must be positive, since 0 makes this division throw ArithmeticException. Integer
        // division rounds down to the start of the page, for example 23 contacts before "Miller"
        // with limit 10 give pageOffset 20.
        int pageOffset = (lessSize/limit)*limit;
        // The page is sorted ascending by ContactName, matching the ordering the count used, so
        // the named contact falls inside rows pageOffset to pageOffset+limit-1 if it exists. The
        // offset argument plays no part in this.
        return getContactList(new QueryRequest(pageOffset, limit, OrderBy.customByAsc("ContactName"), null));
    }

    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL, Role.READONLY})
    public Contact findContactById(long id) {
        return BaseServiceImpl.findEntityById(getEm(), Contact.class, id);
    }

    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public void createContact(Contact contact) {
        // Any project already on the contact is overwritten with the current one before
        // persisting.
        contact.setProject(getContext().getCurrentProject());
        BaseServiceImpl.persistEntity(getEm(), contact);
    }

    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public Contact saveContact(Contact contact) {
        // The contact stays in the project it was created in.
        Contact stored = BaseServiceImpl.findEntityById(getEm(), Contact.class, contact.getId());
        // The project is copied from the stored row, so a contact sent with another or no project
        // stays where it was. The stored row has to be found for this to work.
        contact.setProject(stored.getProject());
        return BaseServiceImpl.mergeCustomEntity(getEm(), contact, Contact.class);
    }

    @Override
    @Transactional
    @CheckedAccess(roles=Role.FULL_CONTROL)
    public void deleteContact(long id) {
        // Requires FULL_CONTROL, stricter than the create and save methods above.
        BaseServiceImpl.deleteEntity(getEm(), Contact.class, id);
    }
}
