/*
 * Runs configured tools and exports their results. A call first validates the parameters and
 * builds the data provider and data presenter, then returns a single-use executor. That executor
 * creates a history item on demand and runs the provider on a pooled FutureTask. The provider's
 * result is stored as a header object followed by a serializer-written value in a per-execution
 * data file, then rendered by the presenter into the caller's stream. The history service records
 * each state change, the execution pool tracks running tasks so they can be stopped, and the event
 * bus receives start, streaming-status and stop events. Stored results can be rendered again
 * later, and two blocking adapters wait for a run and return either HTML text or a deep-copied
 * result.
 */
package com.sydeto.tools.impl;

import com.sydeto.persistence.xml.FastDeepCopy;
import com.sydeto.scripting.DbMaster;
import com.sydeto.scripting.DbMasterImpl;
import com.sydeto.scripting.api.impl.ScriptFactoryManager;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.FutureUtils;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.sydeto.service.core.exception.IllegalStateApiException;
import com.sydeto.tools.api.DataPresenter;
import com.sydeto.tools.api.DataProvider;
import com.sydeto.tools.api.ExportType;
import com.sydeto.tools.api.HtmlDataPresenter;
import com.sydeto.tools.api.ResultWithHeader;
import com.sydeto.tools.api.ToolExecutionStatusException;
import com.sydeto.tools.api.ToolFrameworkVersionMismatchException;
import com.sydeto.tools.api.ToolHistoryClassDeserializationException;
import com.sydeto.tools.api.ToolIllegalOutputFormatException;
import com.sydeto.tools.api.ToolService;
import com.sydeto.tools.impl.api.DataSerializer;
import com.sydeto.tools.impl.api.ToolService2;
import com.sydeto.tools.impl.event.StartToolEvent;
import com.sydeto.tools.impl.event.StopToolEvent;
import com.sydeto.tools.impl.event.StreamingStatusEvent;
import com.sydeto.tools.impl.io.OutputInputStream;
import com.sydeto.tools.impl.log.LogBuilder;
import com.sydeto.tools.impl.log.LogReader;
import com.sydeto.tools.impl.serializer.BaseDataSerializer;
import com.sydeto.tools.impl.serializer.DataSerializerList;
import com.sydeto.tools.model.OutputEngine;
import com.sydeto.tools.model.ToolConfig;
import com.sydeto.tools.model.ToolHistory;
import com.sydeto.tools.osgi.OsgiToolBootstrapper;
import com.sydeto.util.DebugFormatObject;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ClassLoaderObjectInputStream;
import org.apache.commons.io.input.CloseShieldInputStream;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.io.output.CloseShieldOutputStream;
import org.apache.commons.io.output.TeeOutputStream;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds executor-based runs on the parent service, using its injector, access checks and tool and
 * history lookups; each public method takes its collaborators from the injector at call time
 * instead of keeping them in fields.
 */
class ToolService2Impl extends ToolServiceImpl implements ToolService2 {

    /**
     * Guice supplies the tool list provider bound under the name loader.tool.list, and both
     * arguments go unchanged to the parent constructor.
     */
    @Inject
    ToolService2Impl(@Named("loader.tool.list") Provider<List<ToolConfig>> toolListProvider, ToolLicense limit) {
        super(toolListProvider, limit);
    }

    /**
     * The logger is keyed on the ToolService2 interface, not on this class, so these messages
     * appear under the interface's name.
     */
    private static final Logger logger = LoggerFactory.getLogger(ToolService2.class);

    /**
     * All preparation happens before the executor is returned: parameter validation, engine choice
     * for the export type, and creation of the provider and presenter. Configuration errors
     * therefore surface here rather than in execute(). The history item is created lazily, on the
     * first getExecutionId() or execute() call. The executor only queues work; the outcome arrives
     * later through the callback.
     */
    @Override
    @CheckedAccess
    public ToolService2.ToolExecutor generateDataAndPresentation(final ToolConfig tool, Map<String, Object> parameters,
            final Locale locale, final ExportType exportType, final OutputStream out,
            final int htmlPageOutput, final ToolService2.ToolCallback callback) {
        // A null map is treated as "no parameters", so the validator always receives a map.
        if (parameters == null) {
            parameters = Collections.emptyMap();
        }

        final Map<String, Object> validatedParameters = validateToolParameters(tool, parameters);
        // The provider gets the validated map itself, while the history item stores this separate
        // HashMap copy.
        final Map<String, Object> repacked = new HashMap<String, Object>(validatedParameters);
        final ToolHistoryService toolHistoryService = injector.getInstance(ToolHistoryService.class);
        final OutputEngine engine = tool.getEngine(exportType);
        // The engine's provider name is resolved either as a class or as a script inside the
        // tool's bundle, with no extra script bindings.
        final DataProvider<Object> dataProvider = instantiateDataProviderByClassOrScript(engine.getDataProvider(),
                tool.getBundle(), Collections.<String, Object> emptyMap());
        final DataPresenter<Object> dataPresenter = instantiateClass(engine.getDataPresenter());

        return new ToolService2.ToolExecutor() {

            // Null until a history item exists; it is read and written only inside this executor's
            // synchronized methods.
            Long id;

            // Makes the executor single-use: a second execute() throws, even when the first was
            // refused by the access check.
            boolean executed = false;

            @Override
            public long getExecutionId() {
                return getOrCreateId();
            }

            @Override
            public synchronized void execute() {
                if (executed) {
                    throw new IllegalStateApiException("Tool was already executed as " + id);
                }
                // The flag is set before the access check, so a refused call still uses up the
                // executor.
                executed = true;
                final EventBus bus = injector.getInstance(EventBus.class);
                final ToolExecutionPool pool = injector.getInstance(ToolExecutionPool.class);
                try {
                    checkFullControlOrExecuteAllowed(tool.getParentOrToolId());
                } catch (RuntimeException e) {
                    // A refused run leaves no history item, also when getExecutionId() made one
                    if (id != null) {
                        silentDeleteHistoryItem(id, toolHistoryService);
                    }
                    throw e;
                }
                // Returns once the task is queued; success or failure is reported later through
                // the callback on a pool thread.
                callDataResult(getOrCreateId(), pool, toolHistoryService, bus, tool, engine, dataProvider,
                        dataPresenter, validatedParameters, locale, exportType, out, htmlPageOutput, callback);
            }

            // Synchronized together with execute(), so concurrent callers share one history item
            // instead of creating two.
            synchronized long getOrCreateId() {
                if (id == null) {
                    id = toolHistoryService.newHistoryItem(tool, exportType, repacked);
                }
                return id;
            }
        };
    }

    /**
     * Renders a finished execution again from its stored data file. The history record must carry
     * framework version "0.9" and status OK, and the engine for the export type must list that
     * type. Returns the presenter's page count.
     */
    @Override
    public int generatePresentation(final long executionId, final ExportType exportType, final Locale locale, int htmlPageRender, final OutputStream out) {

        ToolHistory toolHistory = findToolHistoryById(executionId, null);

        // Plain string comparison; any other recorded version, including null, throws an exception
        // naming both versions.
        if (!"0.9".equals(toolHistory.getFrameworkVersion())) {
            throw new ToolFrameworkVersionMismatchException(toolHistory.getFrameworkVersion(), "0.9");
        }

        if (toolHistory.getStatus() != ToolHistory.Status.OK) {
            throw new ToolExecutionStatusException("Export is allowed for competed tool only",
                    toolHistory.getStatus());
        }

        final ToolConfig tool = toolHistory.getTool();

        final OutputEngine engine = tool.getEngine(exportType);
        // getEngine may return an engine that does not list the requested type; such requests are
        // rejected here before anything is opened.
        if (!engine.getExportType().contains(exportType)) {
            throw new ToolIllegalOutputFormatException("Unsupported export type " + exportType + ", but me one of "
                    + engine.getExportType());
        }

        // The parameters recorded at run time are reused, wrapped read-only for the presenter.
        final Map<String, Object> validatedParameters = Collections.unmodifiableMap(toolHistory.getParameters());
        final DataPresenter<Object> dataPresenter = instantiateClass(engine.getDataPresenter());
        // The history service is fetched only for HTML exports whose page count was never stored.
        // Its non-null value also switches on page counting in the call below, so
        // updateHtmlPageCount is reached only when a service exists. Example: HTML with null count
        // gives a service and the count is saved; a second HTML render or any other type gets null
        // and saves nothing.
        final ToolHistoryService toolHistoryService = toolHistory.getHtmlPageCount() == null && exportType == ExportType.HTML ? injector
                .getInstance(ToolHistoryService.class) : null;
        final Map<String, Object> dataPresenterConfig = Collections.unmodifiableMap(engine.getDataPresenterConfig());

        // Runs before the try block, so a malformed version string surfaces as the OSGi parser's
        // IllegalArgumentException, unwrapped; the bootstrapper is then asked for the tool
        // matching the recorded id and version.
        final Version requiredVersion = Version.parseVersion(toolHistory.getToolVersion());
        final ToolConfig toolConfig = injector.getInstance(OsgiToolBootstrapper.class).getToolConfig(
                toolHistory.getToolId(), requiredVersion);
        // tool files was deleted let's try with own classloader
        final ClassLoader deserializeCl = toolConfig == null ? getClass().getClassLoader() : toolConfig
                .getToolClassLoader();

        try {
            // The recorded serializer id is first looked up in the serializer list and otherwise
            // treated as a class name.
            DataSerializer<Object> serializer = instantiateDataSerializerById(toolHistory.getDataSerializerId());
            InputStream dataInputFileStream = null;

            try {
                // The file path comes from the execution id and tool id; a missing file raises a
                // FileNotFoundException naming the id, which the outer catch wraps.
                dataInputFileStream = openInputDataFile(executionId, tool.getId());

                // The header object and the serialized value are both read from this one stream,
                // in the order serialize() wrote them.
                ResultWithHeader<Object> unmodifiableData = deserialize(dataInputFileStream, serializer, deserializeCl);
                // Re-rendering stores the HTML page count only when it is missing, and never streams events.
                return generatePresentation(tool, validatedParameters, toolHistoryService, dataPresenter,
                        dataPresenterConfig, exportType, locale, out, unmodifiableData, htmlPageRender,
                        false, executionId, toolHistoryService != null);
            } catch (ToolHistoryClassDeserializationException e) {
                // set special information because execution context is exist here
                e.setBundleInstalled(toolConfig != null);
                e.setRequiredVersion(requiredVersion);
                // The rethrown exception still passes through the outer catch, so callers receive
                // whatever IllegalStateApiException.wrap makes of it.
                throw e;
            } finally {
                // Runs on every path; closeQuietly also copes with the null left when opening the
                // file failed.
                IOUtils.closeQuietly(dataInputFileStream);
            }
        } catch (Exception e) {
            // Every checked or runtime exception from the block above is converted by
            // IllegalStateApiException.wrap.
            throw IllegalStateApiException.wrap(e);
        }
    }


    /**
     * Delegates to the execution pool, where runs are registered under their execution id; the
     * boolean is the pool's own answer.
     */
    @Override
    @CheckedAccess
    public boolean stopExecution(long executionId){
        return injector.getInstance(ToolExecutionPool.class).stopToolIfRunning(executionId, this);
    }

    /**
     * Same as stopExecution, but the pool is also given the timeout to wait for the run to end.
     */
    @Override
    @CheckedAccess
    public boolean stopExecutionAndWait(long executionId, long timeout){
        return injector.getInstance(ToolExecutionPool.class).stopToolIfRunningAndWait(executionId, this, timeout);
    }


    /**
     * Runs on the caller's thread. It builds the per-run logger and database helper and wraps the
     * run in a transactional FutureTask. The task is registered in the pool under the tool id and
     * execution id before it is started. The callable updates the history item, posts bus events,
     * serializes the provider's data to the data file, renders it, and finally calls the callback.
     */
    private void callDataResult(final long executionId, final ToolExecutionPool pool, final ToolHistoryService toolHistoryService,
            final EventBus bus, final ToolConfig tool, final OutputEngine engine,
            final DataProvider<Object> dataProvider, final DataPresenter<Object> dataPresenter,
            final Map<String, Object> parameters, final Locale locale, final ExportType exportType,
            final OutputStream out, final int page, final ToolService2.ToolCallback callback) {

        checkFullControlOrExecuteAllowed(tool.getParentOrToolId()); // here since we need fast fail
        // Both configs are passed read-only, so the provider and presenter cannot change the
        // engine's maps.
        final Map<String, Object> dataProviderConfig = Collections.unmodifiableMap(engine.getDataProviderConfig());
        final Map<String, Object> dataPresenterConfig = Collections.unmodifiableMap(engine.getDataPresenterConfig());

        // This logger is passed to the provider, and it also receives the user-facing cancel and
        // error lines in the catch block below.
        final Logger toolLogger = new ToolLoggerImpl(bus, executionId);
        // The same helper goes to the provider and to the pool registration; its resources are
        // closed as soon as the provider returns.
        final DbMasterImpl dbm = (DbMasterImpl) DbMasterImpl.getInstance(injector, toolLogger);

        final Callable<Void> dataProviderCallable = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // These flags record how far the run got, so the catch block undoes only the steps
                // that never happened: pool removal, the final history status, and the stop event
                // or history deletion.
                Future<Void> dataPresenterFuture = null;
                boolean removedFromPool = false;
                boolean toolHistoryServiceDone = false;
                boolean toolStartEvent = false;
                try {
                    // toolStartEvent becomes true only after both the history update and the start
                    // event succeed; an earlier failure makes the catch block delete the history
                    // item instead of posting a stop event.
                    toolHistoryService.updateStart(executionId);
                    bus.post(new StartToolEvent(executionId));
                    toolStartEvent = true;
                    logger.info("Tool {} was started with parameters {}", tool.getId(),
                            DebugFormatObject.forDebug(parameters));
                    ResultWithHeader<Object> rawData;
                    try {
                        rawData = executeDataProvider(tool, engine, dataProvider, parameters, toolLogger, dbm);
                    } finally {
                        // In a finally block, so database resources are released even when the
                        // provider throws, and always before serialization begins.
                        dbm.closeResources();
                    }

                    // The presenter gets a read-only view with a non-null header, while rawData
                    // keeps the null-or-non-empty header that serialize() requires. Example: a
                    // provider header {} becomes null in rawData, is written as null, and reaches
                    // the presenter as an empty map.
                    final ResultWithHeader<Object> unmodifiableData = asUnmodifiableResult(rawData.getHeader(),
                            rawData.getValue());
                    // write to temporal file and return
                    final DataSerializer<Object> serializer = selectSerializer(rawData.getValue());
                    // The serializer decides whether this value can be streamed; the event tells
                    // listeners which mode the run uses.
                    final boolean streaming = serializer.isStreamingSupported(rawData.getValue());
                    bus.post(new StreamingStatusEvent(executionId, streaming));

                    // In streaming mode, the presenter runs on another thread and reads from an
                    // in-memory pipe, while this thread writes the serialized data to both the
                    // pipe and the data file.
                    if (streaming) {
                        // Pairs the output side written here with the input side read by the
                        // presenter thread.
                        final OutputInputStream ois = new OutputInputStream();

                        Callable<Void> dataPresenterCallable = new Callable<Void>() {

                            @Override
                            public Void call() throws Exception {
                                try {
                                    serializer.deserialize(tool.getToolClassLoader(), ois.getInputStream());
                                    // Streamed rendering uses page -1, sends output events through
                                    // the bus, and stores the HTML page count.
                                    int pageCount = generatePresentation(tool, parameters, toolHistoryService,
                                            dataPresenter, dataPresenterConfig, exportType, locale, out,
                                            unmodifiableData, -1, true, executionId, true);
                                    callback.onSuccess(executionId, pageCount);
                                } finally {
                                    // Closes the pipe's read side even when rendering fails.
                                    IOUtils.closeQuietly(ois.getInputStream());
                                }
                                return null;
                            }};

                        // The presenter task starts before any data is written, so it is already
                        // reading while the tee below fills the pipe.
                        dataPresenterFuture = FutureUtils.execute(dataPresenterCallable);

                        OutputStream dataOutputFileStream = null;
                        try {
                            // Each byte written goes to both the pipe and the data file.
                            dataOutputFileStream = new TeeOutputStream(ois.getOuptutStream(),
                                    openOutputDataFile(executionId, tool.getId()));
                            serialize(dataOutputFileStream, rawData, serializer);
                            // Pool removal, the complete status and the stop event all happen once
                            // the data is stored, before rendering finishes. The flags are set
                            // step by step, so the catch block does not repeat any of them.
                            pool.removeTool(tool.getId(), executionId);
                            removedFromPool = true;
                            toolHistoryService.updateComplete(executionId, serializer.getClass(), 0);
                            toolHistoryServiceDone = true;
                            bus.post(new StopToolEvent(executionId));
                            dataPresenterFuture.get(); // re-throw exception if occur
                        } finally {
                            // Closing the tee closes both the pipe's write side and the data file.
                            IOUtils.closeQuietly(dataOutputFileStream);
                        }

                    } else {
                        // In non-streaming mode, the data file is written completely, and the
                        // history is marked complete, before rendering starts on this same thread.
                        OutputStream dataOutputFileStream = null;
                        try {
                            dataOutputFileStream = openOutputDataFile(executionId, tool.getId());
                            serialize(dataOutputFileStream, rawData, serializer);
                            pool.removeTool(tool.getId(), executionId);
                            removedFromPool = true;
                            toolHistoryService.updateComplete(executionId, serializer.getClass(), 0);
                            toolHistoryServiceDone = true;
                            bus.post(new StopToolEvent(executionId));
                        } finally {
                            IOUtils.closeQuietly(dataOutputFileStream);
                        }

                        // Rendering happens after StopToolEvent. If it throws, the history status
                        // stays complete, because toolHistoryServiceDone is true, and the callback
                        // receives onFailure.
                        int pageCount = generatePresentation(tool, parameters, toolHistoryService, dataPresenter,
                                dataPresenterConfig, exportType, locale, out, unmodifiableData, page, false,
                                executionId, true);
                        callback.onSuccess(executionId, pageCount);
                    }
                } catch (Throwable e) {
                    // An interrupt from a stop request is reported as a cancellation, with the
                    // interrupt kept as the cause.
                    if (e instanceof InterruptedException) {
                        CancellationException ce = new CancellationException();
                        ce.initCause(e);
                        e = ce;
                    }
                    final boolean cancelled = e instanceof CancellationException;
                    if (cancelled){
                        logger.warn("Execution {} was cancelled by user", tool.getId());
                    } else {
                        logger.error("Tool {} was terminated with an exception {}", tool.getId(), e);
                    }
                    // The tool logger is written only when the start event was posted, since
                    // before that point the run was never shown as started.
                    if (!removedFromPool) {
                        pool.removeTool(tool.getId(), executionId);
                        if (toolStartEvent){
                            Thread.interrupted(); // reset INTERRUPTED flag
                            if (cancelled){
                                toolLogger.warn("Execution was cancelled by user");
                            } else {
                                toolLogger.error("An error occurred", e);
                            }
                        }
                    }
                    // The cancel or failed status is written only when completion was not yet
                    // recorded; both helpers log and swallow their own errors.
                    if (!toolHistoryServiceDone){
                        if (cancelled){
                            silentUpdateCancelHistoryItem(executionId, toolHistoryService);
                        } else {
                            silentUpdateFailedHistoryItem(executionId, toolHistoryService);
                        }
                    }
                    // The stop event pairs with a posted start event. Otherwise the history item
                    // is deleted, so runs that fail before starting leave no history entry.
                    if (toolStartEvent) {
                        bus.post(new StopToolEvent(executionId, e));
                    } else {
                        silentDeleteHistoryItem(executionId, toolHistoryService);
                    }
                    // Null in non-streaming mode; in streaming mode, a presenter still running is
                    // cancelled and awaited before the failure is reported.
                    waitForPresenterResult(dataPresenterFuture);
                    // Called last, after pool, history and bus cleanup, so the callback sees the
                    // final state.
                    callback.onFailure(executionId, e);
                }
                return null;
            }};

        // The pool stores this FutureTask, which is what stop requests act on; the callable runs
        // wrapped in TransactionalCallable.
        RunnableFuture<Void> dataProviderFuture = new FutureTask<Void>(new TransactionalCallable(dataProviderCallable));
        // Registration comes before the task is started, so the entry exists before the callable
        // can call removeTool.
        pool.addTool(tool.getId(), executionId, dataProviderFuture, dbm);
        FutureUtils.executeWithSecurity(dataProviderFuture);
    }



    /**
     * Logs and swallows any failure so that the cleanup steps after it still run.
     */
    private void silentDeleteHistoryItem(long executionId, ToolHistoryService toolHistoryService) {
        try {
            toolHistoryService.deleteItem(executionId);
        } catch (Exception e) {
            logger.error("Error on delete tool history item {}", executionId, e);
        }
    }

    /**
     * Logs and swallows any failure so that the stop event and the callback still follow.
     */
    private void silentUpdateCancelHistoryItem(long executionId, ToolHistoryService toolHistoryService) {
        try {
            toolHistoryService.updateCancel(executionId);
        } catch (Exception e) {
            logger.error("Error set canceled on history item {}", executionId, e);
        }
    }

    /**
     * Logs and swallows any failure so that the stop event and the callback still follow.
     */
    private void silentUpdateFailedHistoryItem(long executionId, ToolHistoryService toolHistoryService) {
        try {
            toolHistoryService.updateFailed(executionId);
        } catch (Exception e) {
            logger.error("Error set failed on history item {}", executionId, e);
        }
    }

    /**
     * Opens the execution's data file, replacing any earlier content; commons-io creates missing
     * parent directories.
     */
    private OutputStream openOutputDataFile(long executionId, String toolId) throws IOException {
        File dataFile = HistoryFileNameHelper.asDataFile(executionId, toolId);

        return FileUtils.openOutputStream(dataFile, false);
    }

    /**
     * Rethrows a missing file as a new FileNotFoundException whose message names the execution id
     * and whose cause is the original.
     */
    private InputStream openInputDataFile(long executionId, String toolId) throws IOException {
        File dataFile = HistoryFileNameHelper.asDataFile(executionId, toolId);
        // can be wrong id
        try {
            return FileUtils.openInputStream(dataFile);
        } catch (FileNotFoundException e) {
            FileNotFoundException notFoundException = new FileNotFoundException("Data file for history id="
                    + executionId + " is not exist");
            notFoundException.initCause(e);
            throw notFoundException;
        }
    }

    /**
     * Normalizes the provider's return value. A ResultWithHeader is unwrapped into its value and
     * header; an empty header becomes null; any other map is copied into a HashMap. Anything else
     * becomes the value with a null header. The header is therefore always null or a non-empty
     * HashMap, which serialize() checks. Example: header {a=1} in an immutable map gives a HashMap
     * {a=1}.
     */
    private ResultWithHeader<Object> executeDataProvider(final ToolConfig tool, final OutputEngine engine,
            final DataProvider<Object> dataProvider, Map<String, Object> parameters, Logger toolLogger, DbMaster dbm)
            throws Throwable {

        final Object provData = dataProvider.getData(tool, engine, toolLogger, dbm, parameters);
        Object data = provData;
        Map<String, Object> headers = null;
        if (data instanceof ResultWithHeader) {
            ResultWithHeader<Object> withHeader = (ResultWithHeader<Object>) data;
            data = withHeader.getValue();
            headers = withHeader.getHeader();
            if (headers != null) {
                if (headers.isEmpty()) {
                    headers = null;
                } else if (!(headers instanceof HashMap)) { // assume immutable
                    headers = new HashMap<String, Object>(headers);
                }
            }
        }
        return new ResultWithHeader<Object>(headers, data);
    }

    /**
     * A null header becomes an empty map and any other header a read-only view; the value is
     * passed through unchanged.
     */
    private static <T> ResultWithHeader<T> asUnmodifiableResult(Map<String,Object> header, T value) {
        if (header == null){
            header = Collections.emptyMap();
        } else {
            header = Collections.unmodifiableMap(header);
        }
        return new ResultWithHeader(header,value);
    }

    /**
     * Writes the header with Java serialization, then the value with the chosen serializer, on the
     * same stream. The close shield lets the ObjectOutputStream be closed without closing os. The
     * flush makes the header bytes come before the value. Failures are rethrown with the message
     * "Can't serialize".
     */
    private void serialize(OutputStream os, ResultWithHeader<Object> data, DataSerializer<Object> serializer) {
        ObjectOutputStream oos = null;
        try {
            // Accepts only the two header shapes that executeDataProvider produces: null, or a
            // non-empty HashMap.
            Preconditions.checkArgument(data.getHeader() == null || data.getHeader() instanceof HashMap && !data.getHeader().isEmpty());
            oos = new ObjectOutputStream(new CloseShieldOutputStream(os));
            oos.writeObject(data.getHeader());
            oos.flush();
            serializer.serialize(data.getValue(), os);
            os.flush();
        } catch (Exception e) {
            IllegalStateApiException.rethrow("Can't serialize", e);
        } finally {
            IOUtils.closeQuietly(oos);
        }
    }

    /**
     * Mirrors serialize(): the header is read as a Java object, with classes resolved through the
     * given loader, and the value is then read by the serializer from the same stream. The close
     * shield leaves is open for the serializer and the caller. Class lookup and class
     * compatibility errors become ToolHistoryClassDeserializationException.
     */
    private ResultWithHeader<Object> deserialize(InputStream is, DataSerializer<Object> serializer, ClassLoader cl) {
        ObjectInputStream ois = null;
        try {
            ois = new ClassLoaderObjectInputStream(cl, new CloseShieldInputStream(is));
            Map<String,Object> header = (Map<String,Object>) ois.readObject();
            Object value = serializer.deserialize(cl, is);
            return asUnmodifiableResult(header, value);
        }
        catch (ClassNotFoundException e) {
            throw new ToolHistoryClassDeserializationException(e);
        }
        catch (InvalidClassException e) {
            throw new ToolHistoryClassDeserializationException(e);
        }
        catch (ToolHistoryClassDeserializationException e) {
            // Rethrown here so the generic catch below does not wrap it; the caller adds bundle
            // and version details.
            throw e;
        }
        catch (Exception e) {
            throw IllegalStateApiException.wrap("Can't deserialize", e);
        } finally {
            IOUtils.closeQuietly(ois);
        }
    }

    /**
     * Chooses by the character after the last dot. No dot, a trailing dot, or an uppercase letter
     * there means a class name. Otherwise the name is a script path in the bundle. Example:
     * "com.x.MyProvider" and "Provider" are classes, while "scripts/provider.groovy" is a script.
     */
    private <T> DataProvider<T> instantiateDataProviderByClassOrScript(String clazzImpl, Bundle bundle, Map<String,Object> values) {
        int index = clazzImpl.lastIndexOf('.');
        if (index == -1 || index+1 == clazzImpl.length() || Character.isUpperCase(clazzImpl.charAt(index+1)) ) {
            try {
                return (DataProvider<T>) Class.forName(clazzImpl).newInstance();
            } catch (Exception e) {
                throw new IllegalStateApiException(e);
            }
        } else {
            // Bundle entries are looked up from the bundle root, hence the leading slash; an
            // unknown path is rejected as an invalid argument.
            URL url = bundle.getEntry("/"+clazzImpl);
            if (url == null) {
                throw new IllegalArgumentApiException("Script "+clazzImpl+" isn't found");
            }
            // The script is evaluated with the given bindings and adapted to the DataProvider
            // interface.
            return (DataProvider<T>) new ScriptFactoryManager().scriptFromUrl(url).setBindingMap(values).eval()
                    .getInterface(DataProvider.class);
        }
    }

    /**
     * Protected so subclasses can choose differently. A null value or any Serializable value gets
     * a new BaseDataSerializer; other types are rejected with IllegalArgumentException.
     */
    protected DataSerializer<Object> selectSerializer(Object data) {
        if (data != null && !(data instanceof Serializable)) {
            throw new IllegalArgumentException("serializer isn't supported for type " + data.getClass().getName());
        }

        return (DataSerializer<Object>) (DataSerializer) new BaseDataSerializer();
    }

    /**
     * Uses the no-argument constructor; the cast is unchecked, so a class of the wrong type fails
     * only where the result is used.
     */
    private <T> T instantiateClass(String className) {
        try {
            return (T) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw IllegalStateApiException.wrap(e);
        }
    }

    /**
     * Known ids come from the serializer list, and any other id is loaded as a class name; all
     * failures are converted by wrap.
     */
    private <T> DataSerializer<T> instantiateDataSerializerById(String id) {
        try {
            Class<?> serializer = DataSerializerList.getSerializerById(id);
            if (serializer == null) {
                serializer = Class.forName(id);
            }
            return (DataSerializer<T>) serializer.newInstance();
        } catch (Exception e) {
            throw IllegalStateApiException.wrap(e);
        }
    }



    /**
     * For HTML, the presenter must be an HtmlDataPresenter, otherwise the cast throws; it is given
     * the page and whether to count pages. The bus is passed to the output only when streaming. A
     * caller passing calcPageSize true for HTML must also pass a non-null history service, because
     * the count is stored.
     */
    private int generatePresentation(final ToolConfig tool, final Map<String, Object> parameters,
            final ToolHistoryService toolHistoryService, final DataPresenter<Object> dataPresenter,
            final Map<String, Object> dataPresenterConfig, final ExportType exportType, final Locale locale,
            final OutputStream out, final ResultWithHeader<Object> data, int page, boolean streaming, long executionId, boolean calcPageSize)
                    throws Exception {
        if (exportType == ExportType.HTML) {
            ((HtmlDataPresenter) dataPresenter).configurePresenter(page, calcPageSize);
        }

        ToolOutputImpl toolOutput = new ToolOutputImpl(out, streaming ? injector.getInstance(EventBus.class) : null,
                executionId);
        int pageCount = dataPresenter.generate(tool, dataPresenterConfig, parameters, exportType, locale,
                data.getValue(), data.getHeader(), toolOutput);

        // Flushes the presenter's output before the page count is stored and returned.
        toolOutput.flush();

        if (exportType == ExportType.HTML && calcPageSize) {
            toolHistoryService.updateHtmlPageCount(executionId, pageCount);
        }

        return pageCount;
    }

    /**
     * Cancels the presenter with an interrupt if it is still running, then waits for it. Any
     * resulting exception, including the expected CancellationException, is only logged, so the
     * failure handling can continue.
     */
    private void waitForPresenterResult(Future<?> dataPresenterFuture) {
        if (dataPresenterFuture != null) {
            try {
                if (dataPresenterFuture != null && !dataPresenterFuture.isDone()) {
                    dataPresenterFuture.cancel(true);
                }
                dataPresenterFuture.get(); // wait until interrupt complete
            } catch (Exception t) {
                logger.error("Data presenter exception", t);
            }
        }
    }

    /**
     * Opens a reader on the log built for this execution id.
     */
    @Override
    public LogReader getToolLog(long executionId) {
        return injector.getInstance(LogBuilder.class).openReader(executionId);
    }

    /**
     * Blocking HTML adapter. It runs an HTML export with the default locale and page -1 into an
     * in-memory buffer, waits for the callback, and returns the buffer decoded as UTF-8.
     */
    public ToolService.HtmlToolExecutor toolExecutor(final String toolId, final Map<String, Object> parameters) {
        final ToolConfig tool = findToolConfig(toolId);
        Locale locale = Locale.getDefault();
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Carries the completion flag and the failure from the callback thread to the waiting
        // thread; both fields are written under the object's monitor.
        class SyncObject {

            volatile boolean done;

            volatile Throwable e;
        };
        // Shared between the callback, which notifies, and execute(), which waits; both
        // synchronize on this one object.
        final SyncObject syncObj = new SyncObject();
        final ToolExecutor executor = generateDataAndPresentation(tool, parameters, locale, ExportType.HTML, baos, -1,
                new ToolCallback() {

                    @Override
                    public void onSuccess(long executionId, int pageCount) {
                        synchronized (syncObj) {
                            syncObj.done = true;
                            syncObj.notify();
                        }
                    }

                    @Override
                    public void onFailure(long executionId, Throwable e) {
                        synchronized (syncObj) {
                            syncObj.done = true;
                            syncObj.e = e;
                            syncObj.notify();
                        }
                    }
                });

        return new ToolService.HtmlToolExecutor() {

            @Override
            public long getExecutionId() {
                return executor.getExecutionId();
            }

            @Override
            public String execute() throws ExecutionException, InterruptedException {
                // The monitor is held while the run is queued. The callback needs that monitor to
                // notify, so it cannot notify before wait() releases it, and no notification is
                // lost. An exception from starting the run, such as a refused access check, is
                // stored and turned into an ExecutionException.
                try {
                    synchronized (syncObj) {
                        executor.execute();
                        while (!syncObj.done) {
                            syncObj.wait();
                        }
                    }
                }
                catch (InterruptedException e) {
                    throw e;
                }
                catch (Exception e) {
                    syncObj.e = e;
                }
                if (syncObj.e != null) {
                    // Cancellation passes through unchanged; any other failure is wrapped in
                    // ExecutionException.
                    if (syncObj.e instanceof CancellationException) {
                        throw (CancellationException) syncObj.e;
                    }
                    // any other exception causes ExecutionException
                    throw new ExecutionException(syncObj.e);
                }

                // The presenter's bytes are decoded as UTF-8.
                return new String(baos.toByteArray(), StandardCharsets.UTF_8);
            }
        };
    }

    /**
     * Same as the full overload, with no notification emails.
     */
    public <T> ToolService.DataToolExecutor<T> toolExecutor(String toolId, Map<String, Object> parameters, ExportType exportType) {
        return toolExecutor(toolId, parameters, exportType, null, null);
    }

    /**
     * Blocking data adapter. Every email address is parsed before any other work, so a bad address
     * fails fast with a message naming it. Then the tool is looked up, the parameters validated
     * and the provider built. execute() runs the provider on the pool, waits for it, and returns a
     * deep copy of the result.
     */
    @Override
    public <T> ToolService.DataToolExecutor<T> toolExecutor(final String toolId, Map<String, Object> parameters,
            final ExportType exportType, Collection<String> successEmails, Collection<String> failureEmails) {
        if (parameters == null) {
            parameters = Collections.emptyMap();
        }

        // InternetAddress.parse accepts comma-separated lists, so each entry may itself hold
        // several addresses.
        if (successEmails != null) {
            for (String email : successEmails) {
                try {
                    InternetAddress.parse(email);
                } catch (AddressException e) {
                    throw new IllegalArgumentApiException(e, "Success email '" + email + "' is invalid");
                }
            }
        }
        if (failureEmails != null) {
            for (String email : failureEmails) {
                try {
                    InternetAddress.parse(email);
                } catch (AddressException e) {
                    throw new IllegalArgumentApiException(e, "Failure email '" + email + "' is invalid");
                }
            }
        }

        final ToolConfig tool = findToolConfig(toolId);

        final Map<String, Object> validatedParameters = validateToolParameters(tool, parameters);
        final Map<String, Object> repacked = new HashMap<>(validatedParameters);
        final ToolHistoryService toolHistoryService = injector.getInstance(ToolHistoryService.class);
        final OutputEngine engine = tool.getEngine(exportType);
        final DataProvider<Object> dataProvider = instantiateDataProviderByClassOrScript(engine.getDataProvider(),
                tool.getBundle(), Collections.<String, Object> emptyMap());


        return new ToolService.DataToolExecutor<T>() {

            // Null until a history item exists; it is read and written only inside this executor's
            // synchronized methods.
            Long executionId;

            boolean executed = false;

            public long getExecutionId() {
                return getOrCreateId();
            }

            // The executor's monitor is held for the whole blocking run, so getExecutionId() from
            // another thread waits until execute() returns, unless the id already existed.
            public synchronized ResultWithHeader<T> execute() throws ExecutionException, InterruptedException {
                if (executed) {
                    throw new IllegalStateApiException("Tool was already executed as " + executionId);
                }
                executed = true;

                checkFullControlOrExecuteAllowed(tool.getParentOrToolId()); // here since we need fast fail
                // Must come before the logger below, which unboxes executionId.
                getOrCreateId();
                final EventBus bus = injector.getInstance(EventBus.class);
                final ToolExecutionPool pool = injector.getInstance(ToolExecutionPool.class);

                final Logger toolLogger = new ToolLoggerImpl(bus, executionId);
                final DbMasterImpl dbm = (DbMasterImpl) DbMasterImpl.getInstance(injector, toolLogger);


                final Callable<ResultWithHeader<T>> dataProviderCallable = new Callable<ResultWithHeader<T>>() {

                    @Override
                    public ResultWithHeader<T> call(){
                        boolean removedFromPool = false;
                        boolean toolHistoryServiceDone = false;
                        boolean toolStartEvent = false;
                        try {
                            toolHistoryService.updateStart(executionId);
                            bus.post(new StartToolEvent(executionId));
                            toolStartEvent = true;
                            logger.info("Tool {} was started with parameters {}", tool.getId(),
                                    DebugFormatObject.forDebug(validatedParameters));
                            ResultWithHeader<Object> rawData;
                            try {
                                rawData = executeDataProvider(tool, engine, dataProvider,
                                        validatedParameters, toolLogger, dbm);
                            } finally {
                                dbm.closeResources();
                            }

                            // write to temporal file and return
                            final DataSerializer<Object> serializer = selectSerializer(rawData.getValue());
                            bus.post(new StreamingStatusEvent(executionId, false));
                            OutputStream dataOutputFileStream = null;
                            try {
                                dataOutputFileStream = openOutputDataFile(executionId, tool.getId());
                                serialize(dataOutputFileStream, rawData, serializer);

                                // The deep copies use the tool's class loader and are made after
                                // the data file is written, so the caller's result shares no
                                // objects with rawData.
                                ClassLoader deserializeCl = tool.getToolClassLoader();
                                Map<String, Object> deepCopyHeader = (Map<String, Object>) FastDeepCopy
                                        .deepCopy(rawData.getHeader(), deserializeCl);
                                T deepCopyData = (T) FastDeepCopy.deepCopy(rawData.getValue(), deserializeCl);

                                // Same order as the callback flow: pool removal, complete status
                                // and stop event, with each flag set as soon as its step succeeds.
                                pool.removeTool(tool.getId(), executionId);
                                removedFromPool = true;
                                toolHistoryService.updateComplete(executionId, serializer.getClass(), 0);
                                toolHistoryServiceDone = true;
                                bus.post(new StopToolEvent(executionId));

                                return asUnmodifiableResult(deepCopyHeader, deepCopyData);

                            } finally {
                                IOUtils.closeQuietly(dataOutputFileStream);
                            }
                        } catch (Throwable e) {
                            // An interrupt from a stop request is turned into a cancellation,
                            // keeping the interrupt as the cause.
                            if (e instanceof InterruptedException) {
                                CancellationException ce = new CancellationException();
                                ce.initCause(e);
                                e = ce;
                            }
                            boolean cancelled = e instanceof CancellationException;
                            if (cancelled){
                                logger.warn("Execution {} was cancelled by user", tool.getId());
                            } else {
                                logger.error("Tool {} was terminated with an exception", tool.getId(), e);
                            }
                            if (!removedFromPool) {
                                pool.removeTool(tool.getId(), executionId);
                                if (toolStartEvent){
                                    Thread.interrupted(); // reset INTERRUPTED flag
                                    if (cancelled){
                                        toolLogger.warn("Execution was cancelled by user");
                                    } else {
                                        toolLogger.error("An error occurred", e);
                                    }
                                }
                            }
                            if (!toolHistoryServiceDone){
                                if (cancelled){
                                    silentUpdateCancelHistoryItem(executionId, toolHistoryService);
                                } else {
                                    silentUpdateFailedHistoryItem(executionId, toolHistoryService);
                                }
                            }
                            if (toolStartEvent) {
                                bus.post(new StopToolEvent(executionId, e));
                            } else {
                                silentDeleteHistoryItem(executionId, toolHistoryService);
                            }
                            // The handler below first takes the ExecutionException's cause and
                            // then that cause's cause, which is where this IllegalStateException
                            // places e.
                            throw new IllegalStateException(e);
                        }
                    }};

                    RunnableFuture<ResultWithHeader<T>> dataProviderFuture = new FutureTask<ResultWithHeader<T>>(new TransactionalCallable(dataProviderCallable));
                    // The pool returns a monitor object for this run, and the waiting loop below
                    // synchronizes on it.
                    Object syncObject = pool.addTool(tool.getId(), executionId, dataProviderFuture, dbm);
                    try {
                        // The task is started while this thread holds the monitor, so any notify
                        // made under that monitor cannot happen before wait() releases it.
                        synchronized (syncObject) {
                            FutureUtils.executeWithSecurity(dataProviderFuture);
                            do {
                                 syncObject.wait(); // 1. we should wait forever
                                 // 2. id can be out of pool in two cases:
                                 //  2.1. if tool was cancelled (call isDone() next
                                 //  2.2. accidentally
                            }
                            while (pool.isRunning(executionId));
                        }
                        // Returns the deep-copied result, or throws the task's failure or
                        // cancellation into the handlers below.
                        ResultWithHeader<T> resultWithHeader = dataProviderFuture.get();
                        // Emails are sent only after the result is obtained; sending problems are
                        // logged and never replace the result.
                        sendSuccessEmails(successEmails, executionId);
                        return resultWithHeader;
                    }
                    catch (CancellationException e) {
                        sendFailureEmails(failureEmails, executionId, e);
                        throw e;
                    }
                    catch (InterruptedException e) {
                        sendFailureEmails(failureEmails, executionId, e);
                        throw e;
                    }
                    catch (ExecutionException e) {
                        // Example: a provider IOException arrives as
                        // ExecutionException(IllegalStateException(IOException)) and is rethrown
                        // as ExecutionException(IOException), while a cancellation cause is
                        // rethrown directly as CancellationException.
                        Throwable unwrapped = e.getCause().getCause();
                        if (unwrapped instanceof CancellationException) {
                            CancellationException cancellationException = (CancellationException) unwrapped;
                            sendFailureEmails(failureEmails, executionId, cancellationException);
                            throw cancellationException;
                        }
                        ExecutionException executionException = new ExecutionException(unwrapped);
                        sendFailureEmails(failureEmails, executionId, executionException);
                        throw executionException;
                    }
                }

                synchronized long getOrCreateId() {
                    if (executionId == null) {
                        executionId = toolHistoryService.newHistoryItem(tool, exportType, repacked);
                    }
                    return executionId;
                }
            };
    }

    /**
     * Does nothing for a null or empty list. Otherwise it evaluates the success-mail script, with
     * the injector, context, addresses and execution id bound. Any Throwable is logged and
     * swallowed.
     */
    private void sendSuccessEmails(Collection<String> emails, long executionId){
        if (emails == null || emails.isEmpty()){
            return;
        }
        try {
            new ScriptFactoryManager().scriptFromFile("on-success-job-send-email.groovy")
                .setBinding("injector", injector)
                .setBinding("ctx", getContext())
                .setBinding("emails", emails)
                .setBinding("executionId", executionId)
                .eval();
        } catch (Throwable e) {
            logger.error("Error occurs while sending email for {}", executionId, e);
        }
    }

    /**
     * Same as the success variant, but runs the failure-mail script and also binds the exception.
     */
    private void sendFailureEmails(Collection<String> emails, long executionId, Exception e){
        if (emails == null || emails.isEmpty()){
            return;
        }
        try {
            new ScriptFactoryManager().scriptFromFile("on-failure-job-send-email.groovy")
            .setBinding("injector", injector)
            .setBinding("ctx", getContext())
            .setBinding("emails", emails)
            .setBinding("executionId", executionId)
            .setBinding("exception", e)
            .eval();
        } catch (Throwable se) {
            logger.error("Error occurs while sending email for {}", executionId, se);
        }
    }

    /**
     * Public and delegated to the injected validator; its result is what the provider receives,
     * and a HashMap copy of it is stored in the history item.
     */
    public Map<String, Object> validateToolParameters(ToolConfig config, Map<String, Object> parameters) {
        ToolParameterValidator validator = injector.getInstance(ToolParameterValidator.class);
        return validator.validateParameters(config,parameters);
    }
}
