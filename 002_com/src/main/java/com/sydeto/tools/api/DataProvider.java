package com.sydeto.tools.api;

import com.sydeto.scripting.DbMaster;
import com.sydeto.tools.model.OutputEngine;
import com.sydeto.tools.model.ToolConfig;

import java.util.Map;

import org.slf4j.Logger;

/**
 * First stage of a tool run: produces the data that a DataPresenter renders.
 */
public interface DataProvider<T> {
    T getData(ToolConfig toolConfig, OutputEngine toolOutput, Logger logger, DbMaster dbm,
            Map<String, Object> parameters) throws Throwable;
}
