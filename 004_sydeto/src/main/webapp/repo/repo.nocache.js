/* Stands in for the loader of the GWT module "repo" (com.sydeto.dbmaster.core.DbMaster) that the GWT compiler writes; the compiled client is not part of this build. */
