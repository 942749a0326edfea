
-- The tables of every entity (from their JPA mapping) and the tables of the Quartz scheduler
-- (Quartz's own DDL for this engine). The update tables CORE_VERSION and SCRIPT_VERSION are made by
-- their persistence units.
create sequence ENTITY_ID_SEQ start with 1 increment by 1;
create table core_user (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    admin boolean,
    api_key varchar(64),
    create_project boolean,
    disabled boolean,
    email varchar(255),
    first_name varchar(255),
    last_login timestamp,
    last_name varchar(255),
    oauth_raw varchar(4000),
    open_id_alias varchar(255),
    open_id_url varchar(1024),
    password varchar(64),
    remember_id varchar(64),
    user_id varchar(255) not null,
    user_name varchar(255),
    primary key (id)
    );
create table custom_object (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    object_type_id bigint not null,
    primary key (id)
    );
create table custom_object_type (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    can_create boolean,
    can_delete boolean,
    hidden boolean,
    object_name varchar(255) not null,
    is_system boolean,
    tab_title varchar(255),
    can_update boolean,
    project_id bigint not null,
    primary key (id)
    );
create table customfield_config (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    clazz varchar(255) not null,
    description varchar(4000),
    domain_name varchar(64),
    field_format varchar(255),
    is_key boolean,
    max_decimal bigint,
    min_decimal bigint,
    name varchar(255) not null,
    is_readonly boolean,
    regexp_value varchar(1024),
    is_required boolean,
    suggestion varchar(255),
    is_system boolean,
    field_type varchar(32) not null,
    object_type_id bigint,
    project_id bigint,
    user_id bigint,
    primary key (id)
    );
create table customfield_config_display (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    col_span tinyint,
    editable boolean,
    editorId varchar(255) not null,
    fixed boolean,
    indx integer,
    show boolean,
    sortable boolean,
    width integer,
    config_id bigint not null,
    user_id bigint,
    primary key (id)
    );
create table customfield_config_values (
    config_id bigint not null,
    text_value varchar(1024),
    indx integer not null,
    primary key (config_id, indx)
    );
create table CUSTOMFIELD_VALUE (
    ENTITY_ID bigint not null,
    ENTITY_TYPE varchar(64) not null,
    FLAG_VALUE boolean,
    FLOAT_VALUE double,
    INT_VALUE bigint,
    TEXT_VALUE varchar(4000),
    TIME_VALUE timestamp,
    UPDATED_AT timestamp,
    UPDATED_BY varchar(15),
    FIELD_NAME varchar(255) not null,
    primary key (ENTITY_ID, FIELD_NAME)
    );
create table db_column (
    DTYPE varchar(31) not null,
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    name varchar(255),
    COLLECTION_INDEX integer,
    defaultValue varchar(4000),
    extraDefinition varchar(4000),
    nullable boolean,
    precesion integer,
    scale integer,
    size integer,
    type varchar(255),
    paramType varchar(16),
    OWNER_ID bigint,
    primary key (id)
    );
create table db_connection (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    disabled boolean,
    driver varchar(255),
    password varchar(1024),
    name varchar(255) not null,
    url varchar(4000),
    username varchar(255),
    project_id bigint not null,
    primary key (id)
    );
create table db_connection_property (
    connection_id bigint not null,
    description varchar(4000),
    prop_key varchar(255),
    prop_value varchar(4000),
    COLLECTION_INDEX integer not null,
    primary key (connection_id, COLLECTION_INDEX)
    );
create table DB_CONSTRAINT (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    definition varchar(4000),
    disabled boolean,
    name varchar(255),
    OWNER_ID bigint,
    primary key (id)
    );
create table DB_FOREIGN_KEY (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    deleteAction varchar(32),
    disabled boolean,
    name varchar(255),
    targetTable varchar(255),
    updateAction varchar(32),
    OWNER_ID bigint,
    primary key (id)
    );
create table DB_FOREIGN_KEY_COLUMN (
    FOREIGN_KEY_ID bigint not null,
    sourceColumnName varchar(255),
    targetColumnName varchar(255),
    COLLECTION_INDEX integer not null,
    primary key (FOREIGN_KEY_ID, COLLECTION_INDEX)
    );
create table DB_INDEX (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    disabled boolean,
    fillFactor integer,
    fragmentation double,
    ignoreDuplicates boolean,
    indexSize bigint,
    name varchar(255),
    primaryKey boolean,
    indexType varchar(16),
    uniqueIndex boolean,
    OWNER_ID bigint,
    primary key (id)
    );
create table DB_INDEX_COLUMN (
    INDEX_ID bigint not null,
    ascending boolean,
    columnName varchar(255),
    included boolean,
    COLLECTION_INDEX integer not null,
    primary key (INDEX_ID, COLLECTION_INDEX)
    );
create table DB_MODEL (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    name varchar(255) not null,
    READONLY_FLAG boolean,
    project_id bigint not null,
    primary key (id)
    );
create table DB_MODEL_DATASOURCE (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    name varchar(255),
    LASTSYNCH timestamp,
    "DATABASE" varchar(255),
    CONFIG varchar(4000),
    ORDER_INDEX tinyint,
    READONLY_FLAG boolean,
    CONNECTION_ID bigint,
    MODEL_ID bigint,
    primary key (id)
    );
create table DB_MODEL_OBJECT (
    DTYPE varchar(31) not null,
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    name varchar(255),
    source clob(255),
    model_id bigint,
    primary key (id)
    );
create table DB_SYNCSESSION_DATASOURCE (
    SYNCSESSION_ID bigint not null,
    DATASOURCE_ID bigint not null,
    primary key (SYNCSESSION_ID)
    );
create table dbm_adhoc_report (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    base_report_id varchar(255) not null,
    parameters clob(16777216),
    report_description varchar(4000),
    report_name varchar(255) not null,
    project_id bigint not null,
    user_id bigint,
    primary key (id)
    );
create table dbm_feed_item (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    project_id bigint not null,
    primary key (id)
    );
create table dbm_file_ref (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    name varchar(255) not null,
    size bigint,
    toolId varchar(128),
    project_id bigint not null,
    user_id bigint,
    primary key (id)
    );
create table DBM_SYNC_ATTRIBUTE (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    attribute_name varchar(255),
    change_type varchar(16),
    source_value clob(255),
    target_value clob(255),
    sync_pair_id bigint,
    primary key (id)
    );
create table DBM_SYNC_PAIR (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    change_type varchar(16),
    error varchar(4000),
    object_type varchar(64),
    source_index integer,
    source_name varchar(255),
    target_index integer,
    target_name varchar(255),
    parent_pair_id bigint,
    session_id bigint,
    primary key (id)
    );
create table DBM_SYNC_SESSION (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    SESSION_TYPE varchar(64),
    PROJECT_ID bigint,
    ROOT_PAIR_ID bigint,
    primary key (id)
    );
create table dbm_tool_history (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    data_serializer varchar(255),
    duration bigint,
    export_type varchar(16),
    finish_time timestamp,
    framework_version varchar(16),
    html_page_count integer,
    parameters blob(16777216),
    start_time timestamp,
    status varchar(16) not null,
    tool_id varchar(255) not null,
    tool_name varchar(255),
    tool_version varchar(64),
    project_id bigint not null,
    user_id bigint,
    primary key (id)
    );
create table dbm_tool_permission (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    access_execute boolean not null,
    tool_id varchar(255) not null,
    access_view_history boolean not null,
    project_id bigint not null,
    user_id bigint,
    primary key (id)
    );
create table inv_app_instance (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    application_id bigint not null,
    server_id bigint not null,
    primary key (id)
    );
create table inv_application (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    project_id bigint not null,
    primary key (id)
    );
create table inv_application_link (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    application_id bigint not null,
    job_id bigint,
    security_object_id bigint,
    primary key (id)
    );
create table inv_contact (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    project_id bigint not null,
    primary key (id)
    );
create table inv_contact_link (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    application_id bigint,
    contact_id bigint not null,
    database_id bigint,
    job_id bigint,
    server_id bigint,
    primary key (id)
    );
create table inv_database (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    DATABASE_SERVER varchar(255),
    project_id bigint not null,
    primary key (id)
    );
create table inv_database_usage (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    application_id bigint not null,
    database_id bigint not null,
    primary key (id)
    );
create table inv_external_link (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    application_id bigint not null,
    primary key (id)
    );
create table inv_job (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    deleted boolean,
    last_sync_date timestamp,
    project_id bigint not null,
    primary key (id)
    );
create table inv_security_object (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    deleted boolean,
    project_id bigint not null,
    primary key (id)
    );
create table inv_security_object_link (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    deleted boolean,
    project_id bigint not null,
    source_id bigint,
    target_id bigint,
    primary key (id)
    );
create table inv_server (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    project_id bigint not null,
    primary key (id)
    );
create table permission (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    role varchar(32) not null,
    project_id bigint not null,
    user_id bigint,
    primary key (id)
    );
create table project (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    description varchar(4000),
    name varchar(255) not null,
    project_type varchar(64),
    primary key (id)
    );
create table UI_GRID_COLUMN_CONFIG (
    id bigint not null,
    createAuthor varchar(15),
    created timestamp,
    updateAuthor varchar(15),
    updated timestamp,
    columnDataId varchar(512),
    columnId varchar(512),
    columnType varchar(32),
    gridId varchar(255) not null,
    indx integer,
    width integer,
    customfield_config_id bigint,
    project_id bigint,
    user_id bigint,
    primary key (id)
    );
alter table core_user add constraint UK_CORE_USER_API_KEY unique (api_key);
alter table core_user add constraint UK_CORE_USER_USER_ID unique (user_id);
alter table custom_object_type add constraint UK_CUSTOM_OBJECT_TYPE_PROJECT_ID_OBJECT_NAME unique (project_id, object_name);
alter table customfield_config add constraint UK_CUSTOMFIELD_CONFIG_PROJECT_ID_CLAZZ_NAME unique (project_id, clazz, name);
alter table customfield_config_display add constraint UK_CUSTOMFIELD_CONFIG_DISPLAY_USER_ID_CONFIG_ID_EDITORID unique (user_id, config_id, editorId);
alter table db_connection add constraint UK_DB_CONNECTION_PROJECT_ID_NAME unique (project_id, name);
alter table dbm_file_ref add constraint UK_DBM_FILE_REF_PROJECT_ID_NAME unique (project_id, name);
alter table permission add constraint UK_PERMISSION_PROJECT_ID_USER_ID unique (project_id, user_id);
alter table project add constraint UK_PROJECT_NAME unique (name);
alter table custom_object add constraint FK_CUSTOM_OBJECT_OBJECT_TYPE_ID foreign key (object_type_id) references custom_object_type on delete cascade;
alter table custom_object_type add constraint FK_CUSTOM_OBJECT_TYPE_PROJECT_ID foreign key (project_id) references project on delete cascade;
alter table customfield_config add constraint FK_CUSTOMFIELD_CONFIG_OBJECT_TYPE_ID foreign key (object_type_id) references custom_object_type on delete cascade;
alter table customfield_config add constraint FK_CUSTOMFIELD_CONFIG_PROJECT_ID foreign key (project_id) references project on delete cascade;
alter table customfield_config add constraint FK_CUSTOMFIELD_CONFIG_USER_ID foreign key (user_id) references core_user on delete cascade;
alter table customfield_config_display add constraint FK_CUSTOMFIELD_CONFIG_DISPLAY_CONFIG_ID foreign key (config_id) references customfield_config on delete cascade;
alter table customfield_config_display add constraint FK_CUSTOMFIELD_CONFIG_DISPLAY_USER_ID foreign key (user_id) references core_user on delete cascade;
alter table customfield_config_values add constraint FK_CUSTOMFIELD_CONFIG_VALUES_CONFIG_ID foreign key (config_id) references customfield_config on delete cascade;
alter table db_column add constraint FK_DB_COLUMN_OWNER_ID foreign key (OWNER_ID) references DB_MODEL_OBJECT on delete cascade;
alter table db_connection add constraint FK_DB_CONNECTION_PROJECT_ID foreign key (project_id) references project on delete cascade;
alter table db_connection_property add constraint FK_DB_CONNECTION_PROPERTY_CONNECTION_ID foreign key (connection_id) references db_connection on delete cascade;
alter table DB_CONSTRAINT add constraint FK_DB_CONSTRAINT_OWNER_ID foreign key (OWNER_ID) references DB_MODEL_OBJECT on delete cascade;
alter table DB_FOREIGN_KEY add constraint FK_DB_FOREIGN_KEY_OWNER_ID foreign key (OWNER_ID) references DB_MODEL_OBJECT on delete cascade;
alter table DB_FOREIGN_KEY_COLUMN add constraint FK_DB_FOREIGN_KEY_COLUMN_FOREIGN_KEY_ID foreign key (FOREIGN_KEY_ID) references DB_FOREIGN_KEY on delete cascade;
alter table DB_INDEX add constraint FK_DB_INDEX_OWNER_ID foreign key (OWNER_ID) references DB_MODEL_OBJECT on delete cascade;
alter table DB_INDEX_COLUMN add constraint FK_DB_INDEX_COLUMN_INDEX_ID foreign key (INDEX_ID) references DB_INDEX on delete cascade;
alter table DB_MODEL add constraint FK_DB_MODEL_PROJECT_ID foreign key (project_id) references project on delete cascade;
alter table DB_MODEL_DATASOURCE add constraint FK_DB_MODEL_DATASOURCE_CONNECTION_ID foreign key (CONNECTION_ID) references db_connection on delete set null;
alter table DB_MODEL_DATASOURCE add constraint FK_DB_MODEL_DATASOURCE_MODEL_ID foreign key (MODEL_ID) references DB_MODEL on delete cascade;
alter table DB_MODEL_OBJECT add constraint FK_DB_MODEL_OBJECT_MODEL_ID foreign key (model_id) references DB_MODEL_DATASOURCE on delete cascade;
alter table DB_SYNCSESSION_DATASOURCE add constraint FK_DB_SYNCSESSION_DATASOURCE_DATASOURCE_ID foreign key (DATASOURCE_ID) references DB_MODEL_DATASOURCE on delete cascade;
alter table dbm_adhoc_report add constraint FK_DBM_ADHOC_REPORT_PROJECT_ID foreign key (project_id) references project on delete cascade;
alter table dbm_adhoc_report add constraint FK_DBM_ADHOC_REPORT_USER_ID foreign key (user_id) references core_user on delete cascade;
alter table dbm_feed_item add constraint FK_DBM_FEED_ITEM_PROJECT_ID foreign key (project_id) references project on delete cascade;
alter table dbm_file_ref add constraint FK_DBM_FILE_REF_PROJECT_ID foreign key (project_id) references project on delete cascade;
alter table dbm_file_ref add constraint FK_DBM_FILE_REF_USER_ID foreign key (user_id) references core_user;
alter table DBM_SYNC_ATTRIBUTE add constraint FK_DBM_SYNC_ATTRIBUTE_SYNC_PAIR_ID foreign key (sync_pair_id) references DBM_SYNC_PAIR on delete cascade;
alter table DBM_SYNC_PAIR add constraint FK_DBM_SYNC_PAIR_PARENT_PAIR_ID foreign key (parent_pair_id) references DBM_SYNC_PAIR on delete cascade;
alter table DBM_SYNC_PAIR add constraint FK_DBM_SYNC_PAIR_SESSION_ID foreign key (session_id) references DBM_SYNC_SESSION on delete cascade;
alter table DBM_SYNC_SESSION add constraint FK_DBM_SYNC_SESSION_PROJECT_ID foreign key (PROJECT_ID) references project on delete cascade;
alter table DBM_SYNC_SESSION add constraint FK_DBM_SYNC_SESSION_ROOT_PAIR_ID foreign key (ROOT_PAIR_ID) references DBM_SYNC_PAIR;
alter table dbm_tool_history add constraint FK_DBM_TOOL_HISTORY_PROJECT_ID foreign key (project_id) references project on delete cascade;
alter table dbm_tool_history add constraint FK_DBM_TOOL_HISTORY_USER_ID foreign key (user_id) references core_user on delete cascade;
alter table dbm_tool_permission add constraint FK_DBM_TOOL_PERMISSION_PROJECT_ID foreign key (project_id) references project on delete cascade;
alter table dbm_tool_permission add constraint FK_DBM_TOOL_PERMISSION_USER_ID foreign key (user_id) references core_user on delete cascade;
alter table inv_app_instance add constraint FK_INV_APP_INSTANCE_APPLICATION_ID foreign key (application_id) references inv_application on delete cascade;
alter table inv_app_instance add constraint FK_INV_APP_INSTANCE_SERVER_ID foreign key (server_id) references inv_server on delete cascade;
alter table inv_application add constraint FK_INV_APPLICATION_PROJECT_ID foreign key (project_id) references project on delete cascade;
alter table inv_application_link add constraint FK_INV_APPLICATION_LINK_APPLICATION_ID foreign key (application_id) references inv_application on delete cascade;
alter table inv_application_link add constraint FK_INV_APPLICATION_LINK_JOB_ID foreign key (job_id) references inv_job on delete cascade;
alter table inv_application_link add constraint FK_INV_APPLICATION_LINK_SECURITY_OBJECT_ID foreign key (security_object_id) references inv_security_object on delete cascade;
alter table inv_contact add constraint FK_INV_CONTACT_PROJECT_ID foreign key (project_id) references project on delete cascade;
alter table inv_contact_link add constraint FK_INV_CONTACT_LINK_APPLICATION_ID foreign key (application_id) references inv_application on delete cascade;
alter table inv_contact_link add constraint FK_INV_CONTACT_LINK_CONTACT_ID foreign key (contact_id) references inv_contact on delete cascade;
alter table inv_contact_link add constraint FK_INV_CONTACT_LINK_DATABASE_ID foreign key (database_id) references inv_database on delete cascade;
alter table inv_contact_link add constraint FK_INV_CONTACT_LINK_JOB_ID foreign key (job_id) references inv_job on delete cascade;
alter table inv_contact_link add constraint FK_INV_CONTACT_LINK_SERVER_ID foreign key (server_id) references inv_server on delete cascade;
alter table inv_database add constraint FK_INV_DATABASE_PROJECT_ID foreign key (project_id) references project on delete cascade;
alter table inv_database_usage add constraint FK_INV_DATABASE_USAGE_APPLICATION_ID foreign key (application_id) references inv_application on delete cascade;
alter table inv_database_usage add constraint FK_INV_DATABASE_USAGE_DATABASE_ID foreign key (database_id) references inv_database on delete cascade;
alter table inv_external_link add constraint FK_INV_EXTERNAL_LINK_APPLICATION_ID foreign key (application_id) references inv_application on delete cascade;
alter table inv_job add constraint FK_INV_JOB_PROJECT_ID foreign key (project_id) references project on delete cascade;
alter table inv_security_object add constraint FK_INV_SECURITY_OBJECT_PROJECT_ID foreign key (project_id) references project on delete cascade;
alter table inv_security_object_link add constraint FK_INV_SECURITY_OBJECT_LINK_PROJECT_ID foreign key (project_id) references project on delete cascade;
alter table inv_security_object_link add constraint FK_INV_SECURITY_OBJECT_LINK_SOURCE_ID foreign key (source_id) references inv_security_object on delete cascade;
alter table inv_security_object_link add constraint FK_INV_SECURITY_OBJECT_LINK_TARGET_ID foreign key (target_id) references inv_security_object on delete cascade;
alter table inv_server add constraint FK_INV_SERVER_PROJECT_ID foreign key (project_id) references project on delete cascade;
alter table permission add constraint FK_PERMISSION_PROJECT_ID foreign key (project_id) references project on delete cascade;
alter table permission add constraint FK_PERMISSION_USER_ID foreign key (user_id) references core_user on delete cascade;
alter table UI_GRID_COLUMN_CONFIG add constraint FK_UI_GRID_COLUMN_CONFIG_CUSTOMFIELD_CONFIG_ID foreign key (customfield_config_id) references customfield_config on delete cascade;
alter table UI_GRID_COLUMN_CONFIG add constraint FK_UI_GRID_COLUMN_CONFIG_PROJECT_ID foreign key (project_id) references project on delete cascade;
alter table UI_GRID_COLUMN_CONFIG add constraint FK_UI_GRID_COLUMN_CONFIG_USER_ID foreign key (user_id) references core_user on delete cascade;

-- Quartz
CREATE TABLE qrtz_job_details
(
SCHED_NAME VARCHAR(120) NOT NULL,
JOB_NAME VARCHAR(200) NOT NULL,
JOB_GROUP VARCHAR(200) NOT NULL,
DESCRIPTION VARCHAR(250) NULL,
JOB_CLASS_NAME VARCHAR(250) NOT NULL,
IS_DURABLE BOOLEAN NOT NULL,
IS_NONCONCURRENT BOOLEAN NOT NULL,
IS_UPDATE_DATA BOOLEAN NOT NULL,
REQUESTS_RECOVERY BOOLEAN NOT NULL,
JOB_DATA BLOB NULL,
PRIMARY KEY (SCHED_NAME,JOB_NAME,JOB_GROUP)
);
CREATE TABLE qrtz_triggers
(
SCHED_NAME VARCHAR(120) NOT NULL,
TRIGGER_NAME VARCHAR(200) NOT NULL,
TRIGGER_GROUP VARCHAR(200) NOT NULL,
JOB_NAME VARCHAR(200) NOT NULL,
JOB_GROUP VARCHAR(200) NOT NULL,
DESCRIPTION VARCHAR(250) NULL,
NEXT_FIRE_TIME NUMERIC(13) NULL,
PREV_FIRE_TIME NUMERIC(13) NULL,
PRIORITY INTEGER NULL,
TRIGGER_STATE VARCHAR(16) NOT NULL,
TRIGGER_TYPE VARCHAR(8) NOT NULL,
START_TIME NUMERIC(13) NOT NULL,
END_TIME NUMERIC(13) NULL,
CALENDAR_NAME VARCHAR(200) NULL,
MISFIRE_INSTR NUMERIC(2) NULL,
JOB_DATA BLOB NULL,
PRIMARY KEY (SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP),
FOREIGN KEY (SCHED_NAME,JOB_NAME,JOB_GROUP)
REFERENCES QRTZ_JOB_DETAILS(SCHED_NAME,JOB_NAME,JOB_GROUP)
);
CREATE TABLE qrtz_simple_triggers
(
SCHED_NAME VARCHAR(120) NOT NULL,
TRIGGER_NAME VARCHAR(200) NOT NULL,
TRIGGER_GROUP VARCHAR(200) NOT NULL,
REPEAT_COUNT NUMERIC(7) NOT NULL,
REPEAT_INTERVAL NUMERIC(12) NOT NULL,
TIMES_TRIGGERED NUMERIC(10) NOT NULL,
PRIMARY KEY (SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP),
FOREIGN KEY (SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP)
REFERENCES QRTZ_TRIGGERS(SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP)
);
CREATE TABLE qrtz_cron_triggers
(
SCHED_NAME VARCHAR(120) NOT NULL,
TRIGGER_NAME VARCHAR(200) NOT NULL,
TRIGGER_GROUP VARCHAR(200) NOT NULL,
CRON_EXPRESSION VARCHAR(120) NOT NULL,
TIME_ZONE_ID VARCHAR(80),
PRIMARY KEY (SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP),
FOREIGN KEY (SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP)
REFERENCES QRTZ_TRIGGERS(SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP)
);
CREATE TABLE qrtz_simprop_triggers
  (          
    SCHED_NAME VARCHAR(120) NOT NULL,
    TRIGGER_NAME VARCHAR(200) NOT NULL,
    TRIGGER_GROUP VARCHAR(200) NOT NULL,
    STR_PROP_1 VARCHAR(512) NULL,
    STR_PROP_2 VARCHAR(512) NULL,
    STR_PROP_3 VARCHAR(512) NULL,
    INT_PROP_1 NUMERIC(9) NULL,
    INT_PROP_2 NUMERIC(9) NULL,
    LONG_PROP_1 NUMERIC(13) NULL,
    LONG_PROP_2 NUMERIC(13) NULL,
    DEC_PROP_1 NUMERIC(13,4) NULL,
    DEC_PROP_2 NUMERIC(13,4) NULL,
    BOOL_PROP_1 BOOLEAN NULL,
    BOOL_PROP_2 BOOLEAN NULL,
    PRIMARY KEY (SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP),
    FOREIGN KEY (SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP) 
    REFERENCES QRTZ_TRIGGERS(SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP)
);
CREATE TABLE qrtz_blob_triggers
(
SCHED_NAME VARCHAR(120) NOT NULL,
TRIGGER_NAME VARCHAR(200) NOT NULL,
TRIGGER_GROUP VARCHAR(200) NOT NULL,
BLOB_DATA BLOB NULL,
PRIMARY KEY (SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP),
FOREIGN KEY (SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP)
REFERENCES QRTZ_TRIGGERS(SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP)
);
CREATE TABLE qrtz_calendars
(
SCHED_NAME VARCHAR(120) NOT NULL,
CALENDAR_NAME VARCHAR(200) NOT NULL,
CALENDAR BLOB NOT NULL,
PRIMARY KEY (SCHED_NAME,CALENDAR_NAME)
);
CREATE TABLE qrtz_paused_trigger_grps
(
SCHED_NAME VARCHAR(120) NOT NULL,
TRIGGER_GROUP VARCHAR(200) NOT NULL,
PRIMARY KEY (SCHED_NAME,TRIGGER_GROUP)
);
CREATE TABLE qrtz_fired_triggers
(
SCHED_NAME VARCHAR(120) NOT NULL,
ENTRY_ID VARCHAR(95) NOT NULL,
TRIGGER_NAME VARCHAR(200) NOT NULL,
TRIGGER_GROUP VARCHAR(200) NOT NULL,
INSTANCE_NAME VARCHAR(200) NOT NULL,
FIRED_TIME NUMERIC(13) NOT NULL,
SCHED_TIME NUMERIC(13) NOT NULL,
PRIORITY INTEGER NOT NULL,
STATE VARCHAR(16) NOT NULL,
JOB_NAME VARCHAR(200) NULL,
JOB_GROUP VARCHAR(200) NULL,
IS_NONCONCURRENT BOOLEAN NULL,
REQUESTS_RECOVERY BOOLEAN NULL,
PRIMARY KEY (SCHED_NAME,ENTRY_ID)
);
CREATE TABLE qrtz_scheduler_state
(
SCHED_NAME VARCHAR(120) NOT NULL,
INSTANCE_NAME VARCHAR(200) NOT NULL,
LAST_CHECKIN_TIME NUMERIC(13) NOT NULL,
CHECKIN_INTERVAL NUMERIC(13) NOT NULL,
PRIMARY KEY (SCHED_NAME,INSTANCE_NAME)
);
CREATE TABLE qrtz_locks
(
SCHED_NAME VARCHAR(120) NOT NULL,
LOCK_NAME VARCHAR(40) NOT NULL,
PRIMARY KEY (SCHED_NAME,LOCK_NAME)
);
