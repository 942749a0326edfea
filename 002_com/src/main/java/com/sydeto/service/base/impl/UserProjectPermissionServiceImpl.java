/*
 * Implements the user, project and permission services and first-time setup over a JPA
 * EntityManager, with most public operations transactional and many guarded by CheckedAccess
 * annotations. Callers are authenticated by password, with LDAP tried first when configured, or by
 * remember token or API key; creating or enabling a user is checked against the licensed user
 * count. Projects are created together with a FULL_CONTROL permission for their creator.
 * Permission rows, where a null user means every user, decide which projects and users a caller
 * can see. Access checks combine the security context's admin flag with role membership.
 */
package com.sydeto.service.base.impl;

import static com.sydeto.service.core.helper.BaseServiceImpl.deleteEntity;
import static com.sydeto.service.core.helper.BaseServiceImpl.findEntityById;
import static com.sydeto.service.core.helper.BaseServiceImpl.mergeEntity;
import static com.sydeto.service.core.helper.BaseServiceImpl.persistEntity;

import com.sydeto.cfg.IPropertySupplier;
import com.sydeto.dbmaster.core.Permission;
import com.sydeto.dbmaster.core.Permission.Role;
import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.core.User;
import com.sydeto.persistence.util.SliceList;
import com.sydeto.service.base.api.IApplicationConfigureService;
import com.sydeto.service.base.api.PermissionService;
import com.sydeto.service.base.api.ProjectService;
import com.sydeto.service.base.api.UserService;
import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.service.core.Slice;
import com.sydeto.service.core.exception.ApplicationNotConfiguredApiException;
import com.sydeto.service.core.exception.AuthenticationApiException;
import com.sydeto.service.core.exception.AuthorizationApiException;
import com.sydeto.service.core.exception.ConstraintViolationApiException;
import com.sydeto.service.core.exception.DisabledUserApiException;
import com.sydeto.service.core.exception.EntityNotFoundApiException;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.sydeto.service.core.exception.IllegalStateApiException;
import com.sydeto.service.core.exception.LicenseExceededApiException;
import com.sydeto.service.core.exception.LicenseExceededApiException.LimitType;
import com.sydeto.service.core.exception.ValidationApiException;
import com.sydeto.service.core.search.SqlBuilder;
import com.sydeto.util.Hash;
import com.google.common.base.Preconditions;
import com.google.inject.persist.Transactional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Path;
import javax.validation.metadata.ConstraintDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserProjectPermissionServiceImpl extends AbstractService implements PermissionService, UserService,
        ProjectService, IApplicationConfigureService {
    private static final Logger logger = LoggerFactory.getLogger(UserProjectPermissionServiceImpl.class);
    
    @Override
    @Transactional
    public User findUserById(long id) {
        return findEntityById(getEm(),User.class,id);
    }

    /**
     * Gets LicenseService from the injector; a limit of Integer.MAX_VALUE means unlimited and
     * skips the count query. Otherwise it counts active users and throws only when the count is
     * above the limit, so reaching the limit is allowed: with a limit of 5, a sixth active user
     * throws. The boolean passed to the exception tells whether any license is installed. Callers
     * run this after their write, so the new or re-enabled user is included in the count within
     * the same transaction.
     */
    private void checkLicencedUserCount() {
        LicenseService licenseService = injector.getInstance(LicenseService.class);
        int countMaxUsers = licenseService.getLicensedUser();
        if (countMaxUsers!=Integer.MAX_VALUE){
            int countActiveUsers = getActiveUserCount();
            if (countActiveUsers>countMaxUsers){
                throw new LicenseExceededApiException(LimitType.USER,!licenseService.getLicenseList().isEmpty(),
                        "Your license doesn't allow to activate more users");
            }
        }
    }
    
    @Override
    @Transactional
    @CheckedAccess(admin = true)
    public User saveUser(User user) {
        // Keeps an admin from locking themselves out: the caller's own record must stay admin and
        // enabled.
        if (getContext().getCurrentUserId() == user.getId()) {
            if (!user.isAdmin()) {
                throw new IllegalArgumentApiException("You can not unset administration permission for yourself");
            }
            if (user.isDisabled()) {
                throw new IllegalArgumentApiException("You can not disable log in permission for yourself");
            }
        }
        // The license check runs only when the merged user is enabled, so disabling a user never
        // fails on the license limit.
        User merge = mergeEntity(getEm(),user,User.class);
        if (!merge.isDisabled()){
            checkLicencedUserCount();
        }
        return merge;
    }

    @Override
    @Transactional
    @CheckedAccess(admin=true)
    public void deleteUser(long id) {
        // The order of checks is self-deletion, then existing permissions, then the delete. A user
        // still named in any permission row cannot be removed.
        User user = findEntityById(getEm(), User.class, id);
        if (user.getId() == getContext().getCurrentUserId()) {
            throw new IllegalStateApiException("Can not remove itself");
        }
        // One row is enough to prove a permission exists, so the result is capped at 1.
        TypedQuery<Permission> p = getEm().createNamedQuery("Permission.findByUser", Permission.class);
        p.setParameter("userId", user.getId()).setMaxResults(1);
        boolean hasRoles = !p.getResultList().isEmpty();
        if (hasRoles) {
            throw new IllegalStateApiException("User in roles");
        }
        deleteEntity(getEm(),User.class,user.getId());
    }
    
    /////////////// PROJECT SERVICE
    
    @Override
    @Transactional
    public Project findProjectById(long id) {
        return findEntityById(getEm(),Project.class,id);
    }
 
    @Override
    @Transactional
    public Project findProjectByName(String projectName) {
        try {
            // Only NoResultException is caught, so the AuthorizationApiException below reaches the
            // caller unchanged. An unknown name becomes EntityNotFoundApiException.
            Project project = getEm()
                    .createNamedQuery("Project.findByName",Project.class)
                    .setParameter("name",projectName).getSingleResult();
            ISecurityContext context = getContext();
            // The caller needs any role on the project, or must be an admin.
            if (!context.isUserInRole(project, Permission.Role.values())){
                if (!context.isUserAdmin()){
                    throw new AuthorizationApiException("User not in any role for "+projectName);
                }
            }
            return project;
        } catch (NoResultException e) {
            throw new EntityNotFoundApiException(Project.class, projectName);
        }
    }

    @Transactional
    @CheckedAccess(createProject = true)
    public Project mergeProject(Project project) {
        // find returns null for an id that is not stored, so a new project only needs the
        // createProject access from the annotation. Editing a stored project also needs admin
        // rights or FULL_CONTROL on that project.
        Project existing = getEm().find(Project.class, project.getId());
        if (existing != null && !getContext().isUserAdmin() &&
             !getContext().isUserInRole(existing,Role.FULL_CONTROL))
            throw new AuthorizationApiException("User has no full control on project");
        return mergeEntity(getEm(),project,Project.class);
    }
    
    @Transactional
    public void deleteProject(long id) {
        // findProjectById resolves the id first. A non-admin caller without FULL_CONTROL gets an
        // AuthenticationApiException that carries the missing role.
        Project project = findProjectById(id);
        if (!getContext().isUserAdmin() && 
             !getContext().isUserInRole(project,Role.FULL_CONTROL)) 
            throw new AuthenticationApiException(Role.FULL_CONTROL);
        deleteEntity(getEm(),Project.class,project);
    }
    //////////////////////////////////////////////////////////
    //
    //  Permission services
    //
    //////////////////////////////////////////////////////////
    
    @Override
    @Transactional
    public Permission findPermissionById(long id) {
        return findEntityById(getEm(), Permission.class, id);
    }
 
    @Override
    @Transactional
    @CheckedAccess(roles = Role.FULL_CONTROL)
    public Permission mergePermission(Permission permission) {
        // FULL_CONTROL is checked against the current project, so the permission's own project
        // must match it. Otherwise a caller could edit permissions of a project they do not
        // control. A permission with no project is rejected.
        if (!isSameProject(permission.getProject(), getContext().getCurrentProject())) {
            throw new AuthorizationApiException("Permission does not belong to current project");
        }
        return mergeEntity(getEm(),permission,Permission.class);
    }
    
    @Override
    @Transactional
    @CheckedAccess(roles = Role.FULL_CONTROL)
    public void deletePermission(long id) {
        Permission permission = findEntityById(getEm(), Permission.class, id);
        // The same project check as in mergePermission, applied to the stored permission before it
        // is deleted.
        if (!isSameProject(permission.getProject(), getContext().getCurrentProject())) {
            throw new AuthorizationApiException("Permission does not belong to current project");
        }
        deleteEntity(getEm(),Permission.class,permission);
    }

    /**
     * Compares by id, and returns false if either side is null, so two missing projects never
     * count as the same.
     */
    private static boolean isSameProject(Project a, Project b) {
        return a != null && b != null && Long.valueOf(a.getId()).equals(Long.valueOf(b.getId()));
    }
    
    @Override
    @Transactional
    public List<Permission> getPermissionList(Project project, User user) {
        // Project is required, while user is passed to the named query as given, including null.
        Preconditions.checkNotNull(project, "Project can't be null");
        
        TypedQuery<Permission> query = getEm().createNamedQuery("Permission.findByProjectUser",Permission.class);
        query.setParameter("project", project);
        query.setParameter("user", user);
        return query.getResultList();
    }

    /**
     * With a user, permissions owned by other users are skipped. A permission for this user, or
     * one with a null user that applies to everyone, matches when its role is in the set. With a
     * null user, only the everyone permissions count. Example: roles {READONLY} and a row (null
     * user, READONLY) gives true for any user.
     */
    @Override
    @Transactional
    public boolean isUserInRole(User user, Project project, Set<Role> roles) {
        List<Permission> list = getPermissionList(project,user);
        if (user!=null){
            for(Permission perm : list){
                if (perm.getUser() !=null && !perm.getUser().getUserId().equals(user.getUserId()))
                    continue;
                if (roles.contains(perm.getRole()))
                    return true;
            }
        } else {
            for(Permission perm : list){
                if (perm.getUser()==null && roles.contains(perm.getRole()))
                    return true;
            }
        }
        return false;
    }

    /**
     * The same matching rule as the Set overload, with an inner loop over the array. Example:
     * roles [CONTRIBUTOR, FULL_CONTROL] and a row (this user, FULL_CONTROL) matches on the second
     * role and returns true.
     */
    @Override
    @Transactional
    public boolean isUserInRole(User user, Project project, Role[] roles) {
        List<Permission> list = getPermissionList(project,user);
        if (user!=null){
            for(Permission perm : list){
                for(Role role : roles){
                    if (perm.getUser() == null || perm.getUser().getUserId().equals(user.getUserId())){
                        if (role == perm.getRole())
                            return true;
                    }
                }
            }
        } else {
            for(Permission perm : list){
                for(Role role : roles){
                    if (perm.getUser() == null) {
                        if (role == perm.getRole()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /////////////// USER SERVICE

    @Override
    @Transactional
    @CheckedAccess(admin=true)
    public Slice<User> getAllUserList(int offset, int limit) {
        // No login or project filter, and both disabled users and admins are included, so every
        // user is paged.
        return getUserSliceList(null,true,true,null,offset,limit);
    }
    
    @Override
    @Transactional
    public List<User> getUserList(String login,boolean includeDisabled,boolean includeAdmins,Project project,
            Integer offset, Integer limit) {
        // The non-count query is created with User.class, so the cast holds. A null offset or
        // limit leaves that bound unset.
        TypedQuery<User> q = (TypedQuery<User>) getUsersQuery(getEm(), false,login,includeDisabled,includeAdmins,project);
        if (offset != null)
            q.setFirstResult(offset);
        if (limit != null)
            q.setMaxResults(limit);
        return q.getResultList();
    }
    
    /**
     * Runs the page query and then the count query with identical filters, so the total covers all
     * matches and not only the page.
     */
    private Slice<User> getUserSliceList(String login,boolean includeDisabled,boolean includeAdmins,Project project,
            Integer offset,Integer limit) {
        List<User> users = getUserList(login, includeDisabled, includeAdmins,
                project, offset, limit);
        int count = getUserCount(login, includeDisabled, includeAdmins, project);
        return new SliceList<User>(users, offset, count);
    }
    
    /**
     * Builds native SQL shaped as (enabled-or-includeDisabled [and login] [and project access]) or
     * (admin and includeAdmins). The count flag only switches the select list to count(u.id) and
     * drops the entity mapping. Because admins sit in the outer OR, with includeAdmins every admin
     * is returned whatever the login, project or disabled filters say.
     */
    private Query getUsersQuery(EntityManager em,boolean count,String login,boolean includeDisabled,
            boolean includeAdmins, Project project) {
        SqlBuilder sql = new SqlBuilder(count?"count(u.id)":"u.*", "core_user u", null, null, null);
        sql.appendWhere("(");
        // :true is bound to Boolean.TRUE, so when includeDisabled is true the second term holds
        // and disabled users pass.
        sql.appendWhere("(u.disabled <> :true or CAST(:includeDisabled AS BIT) = CAST(:true AS BIT))");
        if (login != null && login.length() > 0) {
            // '!' is the escape character, so existing '!' are doubled first; otherwise the
            // escapes added next would be doubled too. Literal '_' and '%' are then escaped, and
            // only after that do '?' and '*' become the SQL wildcards, so those stay unescaped.
            // Example: "a_b*" becomes "a!_b%". The match ignores case through upper().
            login = login.trim().replaceAll("!", "!!").replaceAll("_", "!_").replaceAll("%", "!%")
                    .replaceAll("\\?", "_").replaceAll("\\*", "%");
            sql.appendWhere("and");
            sql.appendWhere("upper(u.user_id) like upper(:login) escape '!'");
        }
        if (project != null) {
            sql.appendWhere("and");
            // If the project has any permission with a null user, everyone has access and every
            // user matches. Otherwise only users named in a permission row of the project match.
            sql.appendWhere("(exists(select p.* from permission p where p.project_id=:projecId and p.user_id is null) or "
                            + "u.id in (select p.user_id from permission p where p.project_id=:projecId))");
        }
        sql.appendWhere(") or (u.admin = :true and CAST(:includeAdmins AS BIT) = CAST(:true AS BIT))");

        // Count mode returns a scalar, and list mode maps each row to User.
        Query q = count ? em.createNativeQuery(sql.toString()) : em.createNativeQuery(sql.toString(), User.class);
        q.setParameter("includeDisabled", includeDisabled);
        q.setParameter("includeAdmins", includeAdmins);
        q.setParameter("true", Boolean.TRUE);
        if (login != null && login.length() > 0)
            q.setParameter("login", login);

        // The one projecId value serves both subqueries.
        if (project != null)
            q.setParameter("projecId", project.getId());
        return q;
    }

    private int getUserCount(String login, boolean includeDisabled, boolean includeAdmins, Project project) {
        Query q = getUsersQuery(getEm(), true, login, includeDisabled, includeAdmins, project);
        // The type of a native count result depends on the JDBC driver, so it is read through
        // Number.
        return ((Number) q.getSingleResult()).intValue();
    }
    
    private int getActiveUserCount() {
        return getEm()
                .createNamedQuery("User.countActiveUser", Long.class)
                .getSingleResult().intValue();
    }

    /**
     * Null login or password and an application with no users are all rejected before any lookup.
     * The "authentication" property selects LDAP; when LDAP is not chosen, or it yields no user,
     * the local password check at the end decides. No matching user gives null, while a disabled
     * user gives DisabledUserApiException.
     */
    @Override
    @Transactional
    public User checkCredential(String login, String password) {
        if (login == null)
            throw new IllegalArgumentApiException("Login cannot be null");
        
        if (password == null)
            throw new IllegalArgumentApiException("Password cannot be null");
        
        if (!isConfigured()) 
            throw new ApplicationNotConfiguredApiException();
        
        
        
        IPropertySupplier config = injector.getInstance(IPropertySupplier.class);
        String authentication = config.getProperty("authentication",null);
        User user = null;
        
        
        if (authentication != null && authentication.equals("ldap")) {
            // A non-null attribute map means LDAP accepted the credentials. The three attribute
            // names can be configured and default to mail, givenName and sn.
            Map<String, Object> attrs = new LdapPasswordChecker(config).authenticate(login, password);
            String emailProperty = config.getProperty("ldap.attribute.email",     "mail");
            String firstNameProperty = config.getProperty("ldap.attribute.first_name","givenName");
            String lastNameProperty  = config.getProperty("ldap.attribute.last_name", "sn");
        
            if (attrs!=null){
                EntityManager em = getEm();
                TypedQuery<User> query = em.createNamedQuery("User.findByUserName",User.class);
                query.setParameter("userName", login);
                
                try {
                    // The DisabledUserApiException is not caught by the NoResultException handler,
                    // so it ends the login.
                    user = query.getSingleResult(); 
                    if (user.isDisabled()) {
                        throw new DisabledUserApiException(user.getId());
                    }
                    updateLastLogin(user);
                } catch(NoResultException e) {
                    // Auto-creation needs ldap.auto_create_user set to "yes" in any case. The new
                    // user is non-admin, cannot create projects and has a null password.
                    // createUserInternal applies the license check.
                    if (config.getProperty("ldap.auto_create_user","no").equalsIgnoreCase("yes")) {
                        logger.info("Creating user {} ",login);
                        user = new User();
                        user.setAdmin(false);
                        user.setCreateProject(false);
                        user.setDisabled(false);
                        user.setEmail((String)attrs.get(emailProperty));
                        user.setFirstName((String)attrs.get(firstNameProperty));
                        user.setLastName ((String)attrs.get(lastNameProperty));
                        user.setPassword(null);
                        user.setUserId(login);
                        user.setUserName(login);
                        user.setLastLogin(new Date());
                        user = createUserInternal(user);
                    } else {
                        // Without auto-creation, the user stays null and the local password check
                        // below runs next.
                        logger.info("User {} not found in local database. {}",login,e.getMessage());
                    }
                } 
                
                if (user!=null) {
                    // The entity is detached before LDAP names and email are copied in, so the
                    // caller gets the fresh values but they are not written back by this method.
                    em.detach(user);
                    user.setFirstName((String)attrs.get(firstNameProperty));
                    user.setLastName ((String)attrs.get(lastNameProperty));
                    user.setEmail    ((String)attrs.get(emailProperty));
                }
            }
        }
        
        // Reached when LDAP is not configured, when LDAP rejected the credentials, or when an LDAP
        // user had no local record and was not created. The password is compared in hashed form
        // through Hash.hash.
        if (user == null) {
            TypedQuery<User> query = getEm().createNamedQuery("User.findByLoginPassword",User.class);
            query.setParameter("login", login);
            query.setParameter("password", Hash.hash(password));
            try {
                user = query.getSingleResult(); 
                if (user.isDisabled()) {
                    throw new DisabledUserApiException(user.getId());
                }
                updateLastLogin(user);
            } catch (NoResultException e) {
                user = null;
            }
        }
        
        return user;
    }
    
    /**
     * Stamps the current time and returns the merged instance, which is the one to use afterwards.
     */
    private User updateLastLogin(User user){
        user.setLastLogin(new Date());
        return mergeEntity(getEm(), user,User.class);
    }
    
    /**
     * Needs admin rights or FULL_CONTROL on the current project. getSingleResult throws when no
     * permission or more than one matches, and nothing here catches it.
     */
    protected Permission findPermission(User user) {
        ISecurityContext context = getContext();
        if (!context.isUserAdmin() && !context.isUserInRole(Role.FULL_CONTROL)) {
            throw new AuthorizationApiException();
        }
        return getEm().createNamedQuery("Permission.findByProjectUser",Permission.class)
                             .setParameter("project", context.getCurrentProject())
                             .setParameter("user", user)
                             .getSingleResult();
    }
    
    @Override
    @Transactional
    public User findUserByRememberToken(String rememberId) {
        // A null or empty token returns null without a query. Unlike password login, a disabled
        // user also gives null here rather than an exception.
        if (rememberId==null || rememberId.length()==0)
            return null;
        try {
            User user = getEm().createNamedQuery("User.findByRememberId",User.class)
                    .setParameter("rememberId", rememberId)
                    .getSingleResult();
            if (user.isDisabled()) {
                return null;
            }
            return updateLastLogin(user);
        } catch (NoResultException e) {
            return null;
        }
    }
    
    @Override
    @Transactional
    public void setRememberToken(String remeberMe) {
        
        // Requires a logged-in caller, then stores the token on that caller's own record.
        Long userId = getContext().getCurrentUserId();
        if (userId==null){
            throw new AuthenticationApiException();
        }
        User user = findEntityById(getEm(),User.class,userId);
        if (user==null){
            throw new EntityNotFoundApiException(User.class, userId);
        }
        user.setRememberId(remeberMe);
        getEm().merge(user);
    }
    
    @Transactional
    @CheckedAccess(createProject=true)
    public Project persistProject(String name, String description, String type) {
        Project project;
        try {
            // A ConstraintViolationApiException from persistEntity is rethrown as a
            // ValidationApiException holding one anonymous violation. Only getMessage returns a
            // value; every other accessor returns null, so handlers must not rely on path, bean or
            // descriptor.
            project = new Project();
            project.setName(name);
            project.setDescription(description);
            project.setType(type);
            persistEntity(getEm(), project);
        } catch (ConstraintViolationApiException e) {
            throw new ValidationApiException(
                new ConstraintViolationException(Collections.singleton(new ConstraintViolation<Project>(){
                    @Override
                    public String getMessage() {
                        return "Model with some name already exist";
                    }
                    @Override
                    public String getMessageTemplate() {
                        return null;
                    }
                    @Override
                    public Project getRootBean() {
                        return null;
                    }
                    @Override
                    public Class<Project> getRootBeanClass() {
                        return null;
                    }
                    @Override
                    public Object getLeafBean() {
                        return null;
                    }
                    @Override
                    public Path getPropertyPath() {
                        return null;
                    }
                    @Override
                    public Object getInvalidValue() {
                        return null;
                    }
                    @Override
                    public ConstraintDescriptor<?> getConstraintDescriptor() {
                        return null;
                    }
                })));
        }
        // The creator gets FULL_CONTROL, which mergeProject, deleteProject and the permission
        // methods later check.
        Permission permission = new Permission();
        permission.setUser(getContext().getCurrentUser());
        permission.setProject(project);
        permission.setRole(Role.FULL_CONTROL);
        mergeEntity(getEm(), permission, Permission.class);
        return project;
    }

    public List<Project> getProjectList() {
        // A null type means projects of every type, for the current user from the context.
        return getProjectList((String)null);
    }
   
    public List<Project> getProjectList(String type) {
        ISecurityContext context = getContext();
        return getProjectList(context.getCurrentUser(),type);
    }
    
    public List<Project> getProjectList(User user) {
        return getProjectList(user,null);
    }
    
    /**
     * Selects distinct projects reached through Permission rows, so a project with no permission
     * rows is never returned. A null user sees only projects with an everyone permission. A
     * non-admin sees those plus projects where they hold a permission. An admin gets no user
     * predicate and sees every project that has a permission row. The optional type filter
     * compares the project's type.
     */
    public List<Project> getProjectList(User user,String type) {
        EntityManager em = getEm();
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Project> cq = cb.createQuery(Project.class);
        Root<Permission> permissionRoot = cq.from(Permission.class);
        cq.select(permissionRoot.<Project>get("project")).distinct(true);

        List<Predicate> predicates = new ArrayList<>(2);
        boolean userParam = false;
        boolean typeParam = false;
        
        if (user == null) {
            predicates.add(cb.isNull(permissionRoot.get("user")));
        } else if (!user.isAdmin()) {
            userParam = true;
            predicates.add(cb.or(cb.isNull(permissionRoot.get("user")), 
                    cb.equal(permissionRoot.get("user"), cb.parameter(User.class, "user"))));
        }
        if (type != null) {
            typeParam = true;
            predicates.add(cb.equal(permissionRoot.get("project").get("type"), cb.parameter(String.class, "type")));
        }

        // An empty predicate array leaves the query unrestricted.
        cq.where(predicates.toArray(new Predicate[predicates.size()]));
        TypedQuery<Project> query2 = em.createQuery(cq);
        // The flags make sure a parameter is bound only when its predicate was added to the query.
        if (userParam) query2.setParameter("user",user);
        if (typeParam) query2.setParameter("type",type);
        
        return query2.getResultList();
    }

    @Override
    @Transactional
    @CheckedAccess(admin=true)
    public User createUser(User user) {
        return createUserInternal(user);
    }
    
    /**
     * The user is persisted before the license check so that the new row is included in the active
     * count. Shared by createUser and LDAP auto-creation.
     */
    private User createUserInternal(User user) {
        User entity = persistEntity(getEm(), user);
        checkLicencedUserCount();
        return entity;
    }

    @Override
    @Transactional
    @CheckedAccess(roles = Role.FULL_CONTROL)
    public Permission persistPermission(String userName, Role role) {
        User user;
        // A null userName creates a permission for everyone (null user). An unknown name throws
        // EntityNotFoundApiException from findUserByName.
        if (userName != null) {
            user = findUserByName(userName);
        } else {
            user = null;
        }
        Permission p = new Permission();
        // The project always comes from the context, so permissions are created only on the
        // caller's current project.
        p.setProject(getContext().getCurrentProject());
        p.setUser(user);
        p.setRole(role);
        return persistEntity(getEm(), p);
    }

    @Override
    @Transactional
    public User findUserByName(String userName) {
        try {
            TypedQuery<User> query = getEm().createNamedQuery("User.findByUserName",
                    User.class);
            query.setParameter("userName", userName);
            return query.getSingleResult();
        } catch (NoResultException e) {
            // The NoResultException is wrapped along with the name that was searched for.
            throw new EntityNotFoundApiException(e, User.class, userName);
        }
    }
    
    @Override
    @Transactional
    public Slice<Permission> getPermissionList(Project project,int offset,int limit){
        // The total is counted over the whole project first, then only the requested page is
        // fetched. project must be non-null because its id is read.
        TypedQuery<Long> cquery = getEm().createNamedQuery("Permission.findCountByProject",Long.class);
        cquery.setParameter("projectId", project.getId());
        int totalSize = cquery.getSingleResult().intValue();
        TypedQuery<Permission> query1 = getEm().createNamedQuery("Permission.findByProject",Permission.class);
        query1.setParameter("projectId", project.getId());
        query1.setFirstResult(offset);
        query1.setMaxResults(limit);
        List<Permission> permissions = query1.getResultList();
        return new SliceList<Permission>(permissions, offset, totalSize);
    }

    @Override
    @CheckedAccess(roles = {Role.CONTRIBUTOR,Role.FULL_CONTROL,Role.READONLY})
    @Transactional
    public Slice<Permission> getPermissionList(int offset, int limit) {
        return getPermissionList(getContext().getCurrentProject() , offset,limit);
    }
 
    @Override
    @Transactional
    @CheckedAccess(roles = {Role.CONTRIBUTOR,Role.FULL_CONTROL,Role.READONLY})
    public boolean isUserInRole(Role... roles) {
        // Checks the current user on the current project through the array overload, so everyone
        // permissions also count.
        ISecurityContext ctx = getContext();
        return isUserInRole(ctx.getCurrentUser(),ctx.getCurrentProject(),roles);
    }

    @Override
    @Transactional
    @CheckedAccess(roles = {Role.CONTRIBUTOR,Role.FULL_CONTROL,Role.READONLY})
    public Slice<User> getProjectAccessibleUserList(int offset, int limit) {
        // Enabled users with access to the current project, plus all admins. The admin branch of
        // the OR skips the disabled filter, so disabled admins appear too.
        Project project = getContext().getCurrentProject();
        return getUserSliceList(null,false,true,project,offset,limit);
    }

    @Override
    @Transactional
    @CheckedAccess(roles = Role.FULL_CONTROL)
    public Slice<User> getAllAccessibleUserList(int offset, int limit) {
        // Every enabled user plus every admin, with no project restriction.
        return getUserSliceList(null,false,true,null,offset,limit);
    }

    @Override
    @Transactional
    public User createFirstAdminUser(String login, String password) {
        // This carries no access annotation, so the isConfigured check is its only guard; it fails
        // once any user exists. The password is hashed the same way as in the local login check.
        if (isConfigured()){
            throw new IllegalStateApiException("At least one user already exist");
        }
        User user = new User();
        user.setAdmin(true);
        user.setCreateProject(true);
        user.setDisabled(false);
        user.setUserId(login);
        user.setUserName(login);
        user.setFirstName("System");
        user.setLastName("Admin");
        user.setPassword(Hash.hash(password));
        return persistEntity(getEm(), user);
    }

    @Override
    @Transactional
    public boolean isConfigured() {
        // At most one user is fetched. NoResultException means there are no users, and a found
        // user is detached so it is not left managed.
        try {
            TypedQuery<User> createNamedQuery = getEm().createNamedQuery("User.findAll",User.class);
            createNamedQuery.setMaxResults(1);
            getEm().detach(createNamedQuery.getSingleResult());
        } catch (NoResultException e) {
            return false;
        }
        return true ;
    }

    @Override
    @CheckedAccess
    @Transactional
    public User updateUserInfo(String firstName, String lastName, String email) {
        // Changes the context's current user and merges it, so only the caller's own profile is
        // edited.
        User user = getContext().getCurrentUser();
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setEmail(email);
        return mergeEntity(getEm(), user, User.class);
    }

    @Transactional
    public Project getCurrentProject() {
        try{
            return getContext().getCurrentProject();
        } catch (EntityNotFoundApiException e) {
            return null;
        }
    }

    @Override
    @CheckedAccess
    @Transactional
    public User updateApiKey(User user, boolean generateNewApiKey) {
        ISecurityContext context = getContext();
        long userId = context.getCurrentUserId();
        // Only an admin may change an API key, and only on their own record; any other case throws
        // AuthorizationApiException.
        if (user!=null && user.getId() == userId && context.isUserAdmin()){
            if (generateNewApiKey){
                // A new key is a random UUID with its hyphens removed, 32 hex characters; passing
                // false clears the key.
                user.setApiKey(UUID.randomUUID().toString().replaceAll("-",""));
            } else {
                user.setApiKey(null);
            }            
            return mergeEntity(getEm(), user, User.class);
        } else {
            throw new AuthorizationApiException("User is not in admin role");
        }
    }

    @Override
    @Transactional
    public User checkCredential(String apiKey) {
        // Follows the same pattern as password login: a null key is rejected, an unknown key gives
        // null, a disabled user throws, and a successful login updates the last login time. Unlike
        // the password overload, it does not check isConfigured first.
        if (apiKey == null)
            throw new IllegalArgumentApiException("ApiKey cannot be null");
        
        // get user from db
        User user;
        TypedQuery<User> query = getEm().createNamedQuery("User.findByApiKey",User.class);
        query.setParameter("apiKey", apiKey);
        try {
            user = query.getSingleResult();
            if (user.isDisabled()) {
                throw new DisabledUserApiException(user.getId());
            }
            updateLastLogin(user);
        } catch(NoResultException e) {
            user = null;
        }
        return user;
    }


}
