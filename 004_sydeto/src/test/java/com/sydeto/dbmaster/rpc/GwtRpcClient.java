/*
 * Sends GWT RPC calls to the web app over plain HTTP, without a browser. call() serializes the
 * module base, the permutation name, the service, the method, the parameter types and the
 * arguments with the policy from policy(), and rewrites that output into the pipe-separated
 * request text before POSTing it. It records any session id in the answer, then rearranges the
 * //OK or //EX answer into request layout so ServerSerializationStreamReader can deserialize it.
 * execute() wraps call() for the dispatch service, and a server exception is rethrown in the
 * caller. The policy is fetched once and the session id persists, so one instance stands for one
 * session.
 */
package com.sydeto.dbmaster.rpc;

import com.sydeto.dbmaster.gwt.module.project.client.model.UIProject;
import com.sydeto.dbmaster.gwt.module.user.client.command.UserApiKeyAction;
import com.sydeto.dbmaster.gwt.module.user.client.model.UIUser;
import com.sydeto.dbmaster.wire.client.dispatch.DbMasterRequestContext;
import com.sydeto.dbmaster.wire.client.dispatch.action.GetContextAction;
import com.sydeto.dbmaster.wire.client.dispatch.action.LoginAction;
import com.sydeto.dbmaster.wire.client.dispatch.action.LogoutAction;
import com.sydeto.dbmaster.wire.client.dispatch.exception.DbMasterAuthenticationException;
import com.sydeto.gwt.dispatch.client.secure.SecureDispatchService;
import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.Result;
import com.sydeto.gwt.dispatch.shared.secure.ContextAccessor;
import com.sydeto.persistence.shared.command.CreateEntityAction;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.SerializationPolicyLoader;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamReader;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Example client of the GWT RPC dispatch at /rpc/dispatch, on gwt-servlet's own stream classes:
 * the request is written with ServerSerializationStreamWriter and sent in the client's "|" format,
 * the answer (//OK[...] or //EX[...]) is read back with ServerSerializationStreamReader. Both sides
 * use the same serialization policy: the file the server loads for the permutation this client
 * names (/repo/GwtRpcClient.gwt.rpc), or GWT's legacy policy (IsSerializable types) where there is
 * none. The session id of the X-APP-SID header is kept between calls.
 *
 * <pre>java --add-opens java.base/java.lang=ALL-UNNAMED -cp "WEB-INF/classes:WEB-INF/lib/*:dist/lib/*" \
 *     GwtRpcClient.java http://localhost:7771 admin secret [project]</pre> (README: "Login, editions and the REST API")
 * logs in (the first login creates the admin), prints the context, an API key, and logs out; a
 * fourth argument creates a project of that name first.
 */
public class GwtRpcClient {
    /**
     * The same header name is sent on requests and read back from answers.
     */
    public static final String SID_HEADER = "X-APP-SID";
    /**
     * This name is used as the permutation header, as the strong name inside the payload, and as
     * the base name of the policy file.
     */
    private static final String PERMUTATION = "GwtRpcClient";

    private final String baseUrl;
    /**
     * The policy is loaded lazily by policy() and serves both for writing requests and for reading
     * answers.
     */
    private SerializationPolicy policy;
    /**
     * The session id is null until an answer carries the header. After that it is sent on every
     * request and replaced whenever an answer carries a new one.
     */
    private String sid;

    public GwtRpcClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getSid() {
        return sid;
    }

    public <R extends Result> R execute(Action<R> action) throws Exception {
        return execute(new DbMasterRequestContext(null), action);
    }

    /** Sends one action; a DispatchException (or any exception) of the server is thrown here. */
    @SuppressWarnings("unchecked")
    public <R extends Result> R execute(ContextAccessor context, Action<R> action) throws Exception {
        // The result is cast unchecked to the action's result type.
        return (R) call("/rpc/dispatch", SecureDispatchService.class, "execute",
                new Class<?>[] {ContextAccessor.class, Action.class}, context, action);
    }

    /** Calls a method (object parameters) of a GWT RPC service of the web app, e.g. the event service at /rpc/event. */
    public Object call(String path, Class<?> service, String method, Class<?>[] types, Object... args) throws Exception {
        // The first call may make an extra HTTP request here to fetch the policy.
        ServerSerializationStreamWriter writer = new ServerSerializationStreamWriter(policy());
        writer.prepareToWrite();
        // The write order follows the GWT RPC request header: module base, strong name, service
        // interface, method, parameter count, each parameter type, then each value.
        writer.writeString(baseUrl + "/repo/");
        writer.writeString(PERMUTATION);
        writer.writeString(service.getName());
        writer.writeString(method);
        writer.writeInt(types.length);
        for (Class<?> type : types) {
            writer.writeString(type.getName());
        }
        for (Object arg : args) {
            writer.writeObject(arg);
        }

        HttpURLConnection con = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
        con.setRequestProperty("X-GWT-Permutation", PERMUTATION);
        con.setRequestProperty("X-GWT-Module-Base", baseUrl + "/repo/");
        if (sid != null) {
            con.setRequestProperty(SID_HEADER, sid);
        }
        try (OutputStream out = con.getOutputStream()) {
            // writer.toString() yields the answer-style JavaScript array, so it is parsed and
            // reordered into the request form.
            out.write(toRequest(parse(writer.toString())).getBytes(StandardCharsets.UTF_8));
        }
        int code = con.getResponseCode();
        // For a status of 400 or more the error stream is read, because an //EX answer can still
        // arrive there.
        String body = read(code < 400 ? con.getInputStream() : con.getErrorStream());
        // The session id is taken before the body is checked, so even a failing call keeps the new
        // session.
        if (con.getHeaderField(SID_HEADER) != null) {
            sid = con.getHeaderField(SID_HEADER);
        }
        // Any other body, such as an HTML error page, becomes an IOException carrying the status
        // and the body.
        if (!body.startsWith("//OK") && !body.startsWith("//EX")) {
            throw new IOException("HTTP " + code + ": " + body);
        }
        // Four characters drop the //OK or //EX prefix.
        List<Object> tokens = parse(body.substring(4));
        // Only the string table, the flags and the version are left, which means there is no
        // payload.
        if (tokens.size() == 3) {
            return null; // a void method's answer: no payload
        }
        // the answer ends [..., strings, flags, version]; the reader wants two strings (module and
        // policy, here null) first in the payload, which is backwards
        tokens.add(tokens.size() - 3, "0");
        tokens.add(tokens.size() - 3, "0");
        ServerSerializationStreamReader reader = new ServerSerializationStreamReader(
                GwtRpcClient.class.getClassLoader(), (module, strongName) -> policy);
        reader.prepareToRead(toRequest(tokens));
        Object result = reader.readObject();
        if (body.startsWith("//EX")) {
            // For //EX, the deserialized object is the server's exception.
            throw (Exception) result;
        }
        return result;
    }

    private SerializationPolicy policy() throws Exception {
        if (policy == null) {
            // A 200 answer loads the policy file. Classes it names that cannot be loaded are
            // collected in the throwaway list. Any other status falls back to GWT's legacy policy.
            HttpURLConnection con = (HttpURLConnection) new URL(baseUrl + "/repo/" + PERMUTATION + ".gwt.rpc").openConnection();
            if (con.getResponseCode() == 200) {
                try (InputStream in = con.getInputStream()) {
                    policy = SerializationPolicyLoader.loadFromStream(in, new ArrayList<>());
                }
            } else {
                policy = RPC.getDefaultSerializationPolicy();
            }
        }
        return policy;
    }

    /**
     * Writes tokens of the answer form [payload backwards..., [strings], flags, version] in the
     * request form version|flags|count|strings...|payload...|.
     */
    @SuppressWarnings("unchecked")
    private static String toRequest(List<Object> tokens) {
        // Worked example: ["1", "2", ["x"], "0", "7"] becomes 7|0|1|x|2|1|, with version, flags,
        // string count, strings, and then the payload reversed.
        int n = tokens.size();
        StringBuilder sb = new StringBuilder();
        sb.append(tokens.get(n - 1)).append('|').append(tokens.get(n - 2)).append('|');
        // The string table must be the nested list third from the end.
        List<Object> strings = (List<Object>) tokens.get(n - 3);
        sb.append(strings.size()).append('|');
        for (Object s : strings) {
            // Backslashes are escaped first, so the backslashes added for | and NUL are not
            // doubled.
            sb.append(((String) s).replace("\\", "\\\\").replace("|", "\\!").replace("\0", "\\0")).append('|');
        }
        for (int i = n - 4; i >= 0; i--) {
            sb.append(tokens.get(i)).append('|');
        }
        return sb.toString();
    }

    /** Reads a JavaScript array of numbers, quoted strings and nested arrays. */
    private static List<Object> parse(String js) throws SerializationException {
        int[] pos = {0};
        // The answer is parsed as one list. Answers split into chunks as ...].concat([... are
        // flattened into that list. The one-element array works as a cursor that all the recursive
        // calls advance.
        return parseArray(js.replace("].concat([", ","), pos);
    }

    private static List<Object> parseArray(String s, int[] pos) throws SerializationException {
        List<Object> list = new ArrayList<>();
        expect(s, pos, '[');
        while (true) {
            char c = s.charAt(pos[0]);
            // A ')' also ends a list, and a ']' directly followed by ')' consumes both. For
            // example, [1,2].concat([3]) becomes [1,2,3]) and is parsed as three items.
            if (c == ']' || c == ')') {
                pos[0]++;
                if (c == ']' && pos[0] < s.length() && s.charAt(pos[0]) == ')') {
                    pos[0]++;
                }
                return list;
            } else if (c == ',') {
                pos[0]++;
            } else if (c == '[') {
                list.add(parseArray(s, pos));
            } else if (c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder();
                parseString(s, pos, sb);
                // String literals joined with + in the JavaScript are appended into one string.
                while (s.charAt(pos[0]) == '+') {
                    pos[0]++;
                    parseString(s, pos, sb);
                }
                list.add(sb.toString());
            } else {
                // Numbers and other bare tokens are kept as trimmed text up to the next comma, ]
                // or ).
                int start = pos[0];
                while (",])".indexOf(s.charAt(pos[0])) < 0) {
                    pos[0]++;
                }
                list.add(s.substring(start, pos[0]).trim());
            }
        }
    }

    private static void parseString(String s, int[] pos, StringBuilder sb) throws SerializationException {
        // Either quote character opens a string, and the string ends at the same character.
        char quote = s.charAt(pos[0]++);
        char c;
        while ((c = s.charAt(pos[0]++)) != quote) {
            if (c == '\\') {
                c = s.charAt(pos[0]++);
                switch (c) {
                    case 'b': c = '\b'; break;
                    case 't': c = '\t'; break;
                    case 'n': c = '\n'; break;
                    case 'f': c = '\f'; break;
                    case 'r': c = '\r'; break;
                    case 'u': c = (char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16); pos[0] += 4; break;
                    // Any other escaped character, such as a quote, a backslash or /, is kept as
                    // itself.
                    default:
                }
            }
            sb.append(c);
        }
    }

    private static void expect(String s, int[] pos, char c) throws SerializationException {
        if (s.charAt(pos[0]++) != c) {
            // The reported position is that of the mismatching character.
            throw new SerializationException("Expected " + c + " at " + (pos[0] - 1) + " in " + s);
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream gives null when there is no error body. The empty result then fails the
        // //OK check in call() and becomes an IOException.
        if (in == null) {
            return "";
        }
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            is.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Runs the demo from the command line. With fewer than three arguments it prints the usage and
     * exits.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: GwtRpcClient <url, e.g. http://localhost:7771> <login> <password> [new project]");
            return;
        }
        GwtRpcClient client = new GwtRpcClient(args[0]);
        try {
            // The call before login shows whether the server refuses the anonymous session, and
            // prints the isCreate flag carried by the exception.
            client.execute(new GetContextAction());
        } catch (DbMasterAuthenticationException e) {
            System.out.println("before login: not authenticated, first run: " + e.isCreate());
        }
        // The login answer sets the session id that every following call sends.
        UIUser user = (UIUser) client.execute(new LoginAction(args[1], args[2], false));
        System.out.println("logged in as " + user.getUserName() + " (id " + user.getId() + "), " + SID_HEADER + ": " + client.getSid());
        System.out.println("context: " + ((UIUser) client.execute(new GetContextAction())).getUserName());
        if (args.length > 3) {
            UIProject project = new UIProject();
            project.setName(args[3]);
            RpcMap config = new RpcMap();
            config.put("type", "inventory");
            System.out.println("project " + args[3] + ": id " + client.execute(new CreateEntityAction<>("projects", project, config)).getModel().getId());
        }
        // The key is requested for the id of the logged-in user.
        System.out.println("API key: " + client.execute(new UserApiKeyAction(user.getId(), true)).getApiKey());
        // Logout uses the same session id, so it ends the session opened by the login.
        client.execute(new LogoutAction());
        System.out.println("logged out");
    }
}
