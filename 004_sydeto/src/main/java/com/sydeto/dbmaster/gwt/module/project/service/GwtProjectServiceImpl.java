/*
 * Finds the current user's roles for a list of projects with one tuple query over permissions,
 * counting rows granted to that user and rows with no user. Rows are grouped by project id into
 * enum sets. The sets become a list with one array per input project, in input order, and an empty
 * array where a project has no rows. Equal sets share one array instance.
 */
package com.sydeto.dbmaster.gwt.module.project.service;

import com.sydeto.dbmaster.core.Permission;
import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.gwt.module.permission.client.model.UIPermission.UIRole;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.service.core.AbstractService;
import com.google.inject.persist.Transactional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Tuple;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

public class GwtProjectServiceImpl extends AbstractService implements GwtProjectService {
    
    @Override
    @Transactional
    public List<UIRole[]> getCurrentUserRolesForProject(List<Project> projectList) {
        // The early return for an empty list also keeps an empty IN parameter out of the query.
        if (projectList.isEmpty()) {
            return Collections.emptyList();
        }
        // permissions of the current user or of everyone for the given projects
        EntityManager em = getEm();
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Tuple> cq = cb.createTupleQuery();
        Root<Permission> permissionRoot = cq.from(Permission.class);
        cq.multiselect(permissionRoot.get("project").get("id"),permissionRoot.get("role"));
        List<Predicate> exprs = new ArrayList<Predicate>(2);
        
        exprs.add(cb.or(
                cb.isNull(permissionRoot.get("user")),
                cb.equal(permissionRoot.get("user"), cb.parameter(User.class, "user"))
                ));
        
        exprs.add(cb.in(permissionRoot.get("project"))
                .value(cb.parameter(List.class,"projectList")));
        
        
        // Both predicates must hold. The ordering by project id does not change the result,
        // because rows are grouped through a map.
        cq.where(exprs.toArray(new Predicate[exprs.size()]))
          .orderBy(cb.asc(permissionRoot.get("project").get("id")));
        TypedQuery<Tuple> q = em.createQuery(cq);
        q.setParameter("projectList", projectList);
        q.setParameter("user",getContext().getCurrentUser());
        
        List<Tuple> list = q.getResultList();
        // grouping by project
        Map<Long,EnumSet<UIRole>> map = new HashMap<Long,EnumSet<UIRole>>();
        for (Tuple tuple:list) {
            Long permissionProjectId = (Long) tuple.get(0, Long.class);
            Permission.Role role = (Permission.Role) tuple.get(1, Permission.Role.class);
            EnumSet<UIRole> set = map.get(permissionProjectId);
            if (set==null) {
                set = EnumSet.noneOf(UIRole.class);
                map.put(permissionProjectId, set);
            }
            // The persistence role is mapped onto the client enum with enumCast. A role granted
            // both to the user and to everyone collapses into one set entry.
            set.add(AbstractListEntityConvertor.enumCast(UIRole.class,role));
        }
        // convert to one array per project, in project list order
        Map<EnumSet<UIRole>,UIRole[]> oneInstance = new HashMap<EnumSet<UIRole>,UIRole[]>();
        List<UIRole[]> roles = new ArrayList<UIRole[]>(projectList.size());
        for (Project project:projectList) {
            // A project without rows gets null from the map, and the helper turns that into an
            // empty array. For example, projects 1, 2, 3 with rows (1,A), (1,B), (3,A) give [A,B],
            // [], [A].
            roles.add(getOrCreateImmutableArray(map.get(project.getId()), oneInstance));
        }
        return roles;
    }

    // shares one array instance per distinct role set
    private static UIRole[] getOrCreateImmutableArray(EnumSet<UIRole> set, Map<EnumSet<UIRole>,UIRole[]> map) {
        // The set is used as the cache key, so two projects that both hold {A} receive the same
        // array instance. Callers must therefore not modify the returned arrays.
        set = set == null ? EnumSet.noneOf(UIRole.class) : set;
        UIRole[] array = map.get(set);
        if (array == null) {
            array = set.toArray(new UIRole[set.size()]);
            map.put(set, array);
        }
        return array;
    }
}
