// Stand-in for the host platform's page session manager: the open pages (views) of each session,
// keyed by page id; the current session is the request context's global session id.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class SessionManager {
    private static final Map<String, SessionManager> SESSIONS = new ConcurrentHashMap<>();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        RequestContext context = RequestContext.get();
        String sessionId = context == null ? null : context.getGlobalSessionId();
        return SESSIONS.computeIfAbsent(String.valueOf(sessionId), id -> new SessionManager());
    }

    /** Seeds an open page of this session: the view under its page id. */
    public void addView(IFormView view) {
        views.put(view.getPageId(), view);
    }

    /** The stand-in keeps no per-thread state: a session's views are read the same on any thread. */
    public void setRequestThread(boolean requestThread) {
    }

    public IFormView getViewNoPlugin(String pageId) {
        return views.get(pageId);
    }

    public FormShowParameter getFormShowParameter(String pageId) {
        IFormView view = getViewNoPlugin(pageId);
        return view == null ? null : view.getFormShowParameter();
    }
}
