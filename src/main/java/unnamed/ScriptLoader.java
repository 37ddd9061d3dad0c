/*
 * Runs on its own thread to download an XML script and build Element children under a root
 * element. After connecting it parses tags in a loop: nothing is collected until the first "hie"
 * tag, each "n" tag becomes a new panel pushed on a stack indexed by level minus depth, and each
 * "cp" tag sets a named property on the element at the top of that stack. A closing "hie" that
 * takes the level below the root depth ends the load with success. Every return from run
 * decrements slot 3 of busyCounters, taken on entry; abort clears the built children and finishes
 * with an error code.
 */
package unnamed;

import survol.FM.FM;

/** Download task that builds an element tree from XML. */
public class ScriptLoader extends LoadTask {
    /** The element to append items to. */
    public Element source;
    /** Nesting depth of the root element; closing below it ends the load. */
    public int depth;
    public boolean started;
    /** XML stack. */
    public Element[] stack;
    public static final String[] tagNames = {"n", "hie", "cp"};       //our basic tag types


    /** Init. */
    public ScriptLoader(Element root, String url, int flags) {
        // The root's loader is both the listener told of the outcome and the node whose state
        // shouldAbort polls.
        super(url,flags,root.loader);
        source = root;
        depth = root.depth;
    }

    /** Log an error code against the URL. */
    public final void reportError(int code) {
        UiUtil.logError(code, url);
    }

    /** If State tells us something is amiss, we'll exit our task thread. */
    private final boolean shouldAbort() {
        // Positive state keeps running; a negative one aborts with 1030, zero with 1024.
        int state = DocNode.stateOf(source.loader);
        if (state>0) return false;
        abort(state<0? 1030 : 1024);
        return true;
    }

    /** Handle unexpected error. Not just user-initiated cancel. */
    private final void abort(int err) {
        synchronized(Screen.engine) {
            if (source.loader!=null) {
                source.clearChildren(false);
                finish(err,false,null);
            }
            else if (reader!=null) reader.close();
        }
        FM.print("LN.abort "+err);
    }

    /** Record the outcome on the node's text label and notify the top screen. */
    public final boolean finish(int code, boolean busy, String reason) {
        super.finish(code, busy, reason);
        DocNode node = source.loader;
        if (null!=node) {
            // busy picks the prefix: finish(1023, true, "not ready") labels the node "Err: not
            // ready"; a busy outcome reaches onLoaded only on a TemplatePage.
            if (reason!=null) node.text = (busy? "Err: " : "Fail: ") +reason;
            Screen s = Screen.top();
            if (busy && !(s instanceof TemplatePage)) return true;
            if (s!=null) s.onLoaded(node);
        }
        return true;
    }

    /** Load and process script. Handle network, parse, error. */
    public final void run() {
        Screen.busyCounters[3]++;
        try {
            if (shouldAbort()) { Screen.busyCounters[3]--; return; }
            if( super.connect() ) { Screen.busyCounters[3]--; return; }        //checks errors at connect
            if (shouldAbort())  { Screen.busyCounters[3]--; return; }
            parser = new XmlParser(reader);

            int level = depth;
            stack = new Element[16];
            stack[0] = source;
            // Existing children are replaced unless the URL carries APPEND=1.
            if (source.firstChild!=null && 0>url.indexOf("APPEND=1")) synchronized(Screen.engine) 
                { source.clearChildren(false); }
            
            while (true) {
                if (shouldAbort())  { Screen.busyCounters[3]--; return; }
                if (!reader.hasData()) {
                    // retryExhausted sleeps 100 ms per call from a budget of 100, so about 10 s
                    // without data fails with 1023.
                    if (super.retryExhausted()) { finish(1023, true, "not ready"); Screen.busyCounters[3]--; return; }
                    continue;
                }
                if (!parser.parseNext()) continue;
                
                // No tag name means the document ended; with level not below depth this logs 1004
                // but still finishes with success.
                if (parser.tagName==null) {
                    if (level>=depth) reportError(1004);
                    finish(0, false,null);  Screen.busyCounters[3]--;  return;
                }
                int tag = parser.tagIndex(tagNames);
                if (tag<0) continue;
                int type = parser.tagType;

                //start collecting once the first "hie" tag is seen
                if (tag==1) started = true;
                if (!started) continue;
                if (tag<=1) {
                    //open/finish tag
                    int ei = level-depth;
                    Element element = stack[ei];
                    if (type== -1) {
                        level--;
                        if (level<depth) {
                            if (tag==1) finish(0,false,null);
                            else finish(1005,false,"XML syntax");
                            Screen.busyCounters[3]--;
                            return;
                        }
                        continue;
                    }
                    if (tag==0) {
                        String cond = parser.getAttr("if");          //e.g. if="cp"
                        // Skipped when the parent slot is null or the condition fails: if="cp"
                        // needs the property, if="!cp" needs it absent. An opening tag pushes null
                        // so its children are skipped too until its close drops the level.
                        if (element==null || cond!=null && (cond.startsWith("!")? element.hasProperty(cond.substring(1)) : !element.hasProperty(cond))) {
                            if (type>0) stack[++level-depth] = null;         //skipped with its children
                            continue;
                        }
                        element = null;
                        // At ei 15 the push below would index past the 16-slot stack.
                        if (ei>=15) {finish(1006,false,"XML syntax");   Screen.busyCounters[3]--;  return;}
                        if (ei>11) FM.print("LEVs="+ei+" in "+url);
                        element = Screen.engine.newPanel();
                        if (null==element) {
                            try { Screen.reportError(null, 1025); }
                            catch (Throwable ex) {
                                FM.print(ex.toString());
                            }
                            abort(1019);
                            Screen.busyCounters[3]--;
                            return;
                        }
                        stack[ei].addChild(element);
                        stack[++level-depth] = element;
                    }
                    if (element!=null) element.setAttributes(parser.attrs, url.startsWith("fm:"));
                    // Type 0 undoes the level just pushed, so the element takes no children.
                    if (type==0) level--;
                    continue;
                }
                //property tag
                if (type<=0) reportError(1007);
                String key = parser.getAttr("name");
                if (key==null) {  reportError(1002);  Screen.busyCounters[3]--;  return; }
                String val = reader.readUntilClose();
                if (val==null) { finish(1022,false,"XML syntax"); Screen.busyCounters[3]--; return; }

                //properties apply to the current item
                int index = level-depth;
                // Properties inside a skipped subtree meet a null slot and are dropped.
                if (stack[index]!=null) stack[index].setProperty(key,val);
            } 
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            try { Screen.reportError(ex, 1025); }
            catch (Throwable x) {
                FM.print(x.toString());
            }
            abort(1019);
            Screen.busyCounters[3]--;
            return;
        }
    }
}
