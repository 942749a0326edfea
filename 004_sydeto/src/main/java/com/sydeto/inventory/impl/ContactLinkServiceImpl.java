/*
 * Serves contact links and contacts through the JPA EntityManager from AbstractService, each
 * public method in its own transaction and behind a role check. Read methods admit READONLY as
 * well as CONTRIBUTOR and FULL_CONTROL; the three write methods admit only the latter two. Lookups
 * by application, server or job name first resolve the owner through InventoryService, then share
 * one paged native query keyed by the owner's column. Single-row reads and writes go to
 * BaseServiceImpl helpers. A contact looked up by name is matched on its ContactName custom field
 * within the current project.
 */
package com.sydeto.inventory.impl;

import com.sydeto.dbmaster.core.Permission.Role;
import com.sydeto.inventory.api.ContactLinkService;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.Application;
import com.sydeto.inventory.model.Contact;
import com.sydeto.inventory.model.ContactLink;
import com.sydeto.inventory.model.Database;
import com.sydeto.inventory.model.Job;
import com.sydeto.inventory.model.Server;
import com.sydeto.persistence.BaseEntity;
import com.sydeto.persistence.custom.BaseCustomEntity;
import com.sydeto.persistence.custom.api.SqlCustomSearch;
import com.sydeto.persistence.custom.api.StandardField;
import com.sydeto.persistence.custom.api.StandardField.Type;
import com.sydeto.persistence.custom.search.search.node.SqlCustomSearchImpl;
import com.sydeto.persistence.util.SliceList;
import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.sydeto.service.core.exception.EntityNotFoundApiException;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.sydeto.service.core.helper.BaseServiceImpl;
import com.sydeto.service.core.search.SqlBuilder;
import com.google.inject.persist.Transactional;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

public class ContactLinkServiceImpl extends AbstractService implements ContactLinkService {

    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL, Role.READONLY})
    public Slice<ContactLink> findContactLinksByApplicationName(String applicationName, QueryRequest request) {
        // InventoryService is fetched from the injector on each call, and the name is resolved to
        // an entity before its id keys the link query.
        Application application = injector.getInstance(InventoryService.class).findApplicationByName(applicationName);
        return findContactLinksByOwner("application_id", application.getId(), request);
    }

    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL, Role.READONLY})
    public Slice<ContactLink> findContactLinksByServerName(String serverName, QueryRequest request) {
        Server server = injector.getInstance(InventoryService.class).findServerByName(serverName);
        return findContactLinksByOwner("server_id", server.getId(), request);
    }

    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL, Role.READONLY})
    public Slice<ContactLink> findContactLinksByJobName(String jobName, String jobType, String serverName, QueryRequest request) {
        Job job = injector.getInstance(InventoryService.class).findJobByKey(jobName, jobType, serverName);
        // The job is found by name, type and server together; the name alone is not enough.
        return findContactLinksByOwner("job_id", job.getId(), request);
    }

    /**
     * ownerColumn is one of the link's owner columns named above, never client input.
     */
    private Slice<ContactLink> findContactLinksByOwner(String ownerColumn, long ownerId, QueryRequest request) {
        // The column name is spliced into the SQL text, so it can only come from the three literal
        // callers above, never from client input; the id itself goes in as a bound parameter.
        SqlBuilder sql = SqlBuilder.tryFromString("SELECT cl.* FROM inv_contact_link cl WHERE cl." + ownerColumn + "=:ownerId");
        // The request's filters, sort and paging are laid over the base SQL, and "Last Change
        // Date" is offered as a searchable field backed by cl.updated.
        SqlCustomSearch<ContactLink> customSearch = new SqlCustomSearchImpl<>(sql, request, ContactLink.class,
                StandardField.standard("Last Change Date", "cl.updated", Type.DATE));
        EntityManager em = getEm();
        Query query = customSearch.getQuery(em);
        // The count query is a separate Query object, so ownerId must be bound again on it;
        // leaving that out would make the count fail.
        query.setParameter("ownerId", ownerId);
        @SuppressWarnings("unchecked")
        List<ContactLink> resultList = query.getResultList();
        query = customSearch.getCountQuery(em);
        query.setParameter("ownerId", ownerId);
        int totalSize = ((Number)query.getSingleResult()).intValue();
        // The slice keeps the request's offset and the full match count. For example, offset 20
        // and 47 links give rows 20 onward of 47.
        return new SliceList<>(resultList, request.getOffset(), totalSize);
    }

    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL, Role.READONLY})
    public List<ContactLink> findAllByClass(Class<? extends BaseEntity> ownerClass, QueryRequest request) {
        String relation;
        // Classes are compared by identity, so any subclass of these four, such as a proxy class,
        // falls into the exception branch.
        if (ownerClass == Application.class) {
            relation = "application";
        } else if (ownerClass == Server.class) {
            relation = "server";
        } else if (ownerClass == Job.class) {
            relation = "job";
        } else if (ownerClass == Database.class) {
            relation = "database";
        } else {
            throw new IllegalArgumentApiException("Unknown object type " + ownerClass);
        }
        // The relation name comes only from the four branches above, so the JPQL text is limited
        // to four fixed forms.
        TypedQuery<ContactLink> query = getEm().createQuery(
                "select cl from ContactLink cl where cl." + relation + " is not null", ContactLink.class);
        // A null request, or one with no limit, returns every matching link in one list.
        if (request != null && request.hasLimit()) {
            query.setFirstResult(request.getOffset()).setMaxResults(request.getLimit());
        }
        return query.getResultList();
    }

    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL, Role.READONLY})
    public ContactLink findContactLinkById(long id) {
        return BaseServiceImpl.findEntityById(getEm(), ContactLink.class, id);
    }

    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public ContactLink persistContactLink(ContactLink contactLink) {
        return BaseServiceImpl.persistEntity(getEm(), contactLink);
    }

    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public ContactLink mergeContactLink(ContactLink contactLink) {
        // Merging copies the link's values and custom fields onto the stored row; the merged
        // instance it returns is the one to use afterwards.
        return BaseServiceImpl.mergeCustomEntity(getEm(), contactLink, ContactLink.class);
    }

    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public void deleteContactLink(long id) {
        BaseServiceImpl.deleteEntity(getEm(), ContactLink.class, id);
    }

    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL, Role.READONLY})
    public Contact findContactById(long id) {
        return BaseServiceImpl.findEntityById(getEm(), Contact.class, id);
    }

    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL, Role.READONLY})
    public Contact findContactByName(String name) {
        // A contact's name is not a column of inv_contact. It lives as a custom field value, so
        // the join picks the ContactName row of contact entities, and the UPPER on both sides
        // makes "smith" match "Smith".
        String sql = "select c.* from inv_contact c "
                   + "inner join CUSTOMFIELD_VALUE v1 on c.id=v1.ENTITY_ID and v1.FIELD_NAME=:key and v1.ENTITY_TYPE=:type "
                   + "where c.project_id=:projectId and UPPER(v1.TEXT_VALUE)=UPPER(:value)";
        try {
            Query query = getEm().createNativeQuery(sql, Contact.class);
            query.setParameter("key", "ContactName");
            // The entity type stored with custom values is the discriminator of Contact, so values
            // of other entity kinds with a field of the same name are not joined.
            query.setParameter("type", BaseCustomEntity.getDiscriminator(Contact.class));
            query.setParameter("value", name);
            query.setParameter("projectId", getContext().getCurrentProjectId());
            // Contacts of other projects are excluded by projectId. Two contacts in this project
            // whose names differ only in case make getSingleResult throw NonUniqueResultException,
            // which the catch below does not handle.
            return (Contact)query.getSingleResult();
        } catch (NoResultException e) {
            // No match is reported as the API's not-found error naming the class and the searched
            // name.
            throw new EntityNotFoundApiException(Contact.class, name);
        }
    }
}
