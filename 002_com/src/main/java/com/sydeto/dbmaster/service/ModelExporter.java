/*
 * Exports a data model to an Excel workbook through the ExcelExporter base. Project and user are
 * set as variables at construction; exportModel adds the model and the injector, then passes the
 * template "model_template.xlsx" and the script "model_export.groovy" to exportExcel. The static
 * helpers group Statistics counters by subject area.
 */
package com.sydeto.dbmaster.service;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.model.ModelDataSource;
import com.sydeto.dbmaster.model.ModelObject;
import com.sydeto.export.ExcelExporter;
import com.google.inject.Injector;

import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;

public class ModelExporter extends ExcelExporter {

    /**
     * Counters for one subject area; getStatistics creates them with every count at zero.
     */
    public static class Statistics {
        String subjectArea;
        int countTables;
        int countTableColumn;
        int countTableColumnDescribed;
        int countTablesDescribed;
        int countViews;
        int countViewDescribed;
        int countViewColumn;
        int countViewColumnDescribed;
        int countProcedures;
        int countProceduresDescribed;
    }
    
    static String[] types = {"integer","string","double","varchar"};
    
    public ModelExporter(Project project, User user) {
        setVariable("project", project);
        setVariable("user", user);
    }

    /**
     * Get-or-create: the first call for "Sales" stores a new Statistics with subjectArea "Sales",
     * and later calls with "Sales" return that same instance.
     */
    protected static Statistics getStatistics(Map<String,Statistics> statisticMap, String subjectArea){
        Statistics statistics = statisticMap.get(subjectArea);
        if (statistics==null) {
            statistics = new Statistics();
            statistics.subjectArea = subjectArea;
            statisticMap.put(subjectArea, statistics);
        }
        return statistics;
    }

    /**
     * Null or empty "Subject Area" custom data maps to "Undefined", so such objects share one
     * group; a non-String value throws ClassCastException.
     */
    protected static String getSubjectArea(ModelObject table){
        String subjectArea = (String) table.getCustomData("Subject Area");
        if (subjectArea==null || subjectArea.length()==0){
            subjectArea = "Undefined";
        }
        return subjectArea;
    }

    public void exportModel(Injector injector, ModelDataSource model, OutputStream outStream) throws Exception {
        String templateName = "model_template.xlsx";
        String scriptName = "model_export.groovy";
        setVariable("model", model);
        setVariable("injector", injector);

        // The JVM default locale is used, not one taken from the user.
        Locale locale = Locale.getDefault();
        super.exportExcel(templateName, scriptName, outStream, locale);
    }
}
