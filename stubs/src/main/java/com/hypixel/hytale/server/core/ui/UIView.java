// Stand-in for what a client shows of an open custom page: its element tree and event bindings.
package com.hypixel.hytale.server.core.ui;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonString;

public final class UIView {
    private final UIElement root;
    private final List<UIEventBuilder.Binding> bindings;

    public UIView() {
        this(new UIElement("Page", null), new ArrayList<>());
    }

    private UIView(UIElement root, List<UIEventBuilder.Binding> bindings) {
        this.root = root;
        this.bindings = bindings;
    }

    public UIView copy() {
        return new UIView(root.copy(), new ArrayList<>(bindings));
    }

    /** The page's top-level element; the appended documents are its children. */
    public UIElement getRoot() {
        return root;
    }

    public List<UIEventBuilder.Binding> getBindings() {
        return bindings;
    }

    /** Empties the page: no elements, no bindings. */
    public void clear() {
        root.getChildren().clear();
        bindings.clear();
    }

    /** The element the selector names; throws IllegalArgumentException when the page has none. */
    @Nonnull
    public UIElement require(String selector) {
        UIElement element = root.select(selector);
        if (element == null) {
            throw new IllegalArgumentException("No element matches selector '" + selector + "'");
        }
        return element;
    }

    /**
     * Runs the recorded commands in order, as a client would; a document that is not loaded, a
     * selector naming no element or an unparsable inline text throws IllegalArgumentException.
     */
    public void apply(UICommandBuilder commandBuilder) {
        for (UICommandBuilder.Command c : commandBuilder.getCommands()) {
            switch (c.type()) {
                case APPEND -> {
                    List<UIElement> doc = UIDocuments.get(c.data());
                    if (doc == null) {
                        throw new IllegalArgumentException("UI document not loaded: " + c.data());
                    }
                    (c.selector() == null ? root : require(c.selector())).getChildren().addAll(doc);
                }
                case APPEND_INLINE -> require(c.selector()).getChildren().addAll(UIParser.parse(c.data()));
                case CLEAR -> require(c.selector()).getChildren().clear();
                case SET -> {
                    String[] sp = splitProperty(c.selector());
                    require(sp[0]).setProperty(sp[1], c.value());
                }
            }
        }
    }

    /** Adds the bindings; each selector, and each "@Key" selector of its data, must name an element. */
    public void bind(UIEventBuilder eventBuilder) {
        for (UIEventBuilder.Binding b : eventBuilder.getBindings()) {
            require(b.selector());
            for (Map.Entry<String, String> e : b.data().events().entrySet()) {
                if (isReference(e.getKey(), e.getValue())) {
                    require(splitProperty(e.getValue())[0]);
                }
            }
            bindings.add(b);
        }
    }

    /**
     * The document a click on the binding sends: plain values as they are, each "@Key" value read
     * from the "selector.Property" it names (left out when that element or property is gone).
     */
    public BsonDocument eventDocument(UIEventBuilder.Binding binding) {
        BsonDocument doc = new BsonDocument();
        for (Map.Entry<String, String> e : binding.data().events().entrySet()) {
            if (!isReference(e.getKey(), e.getValue())) {
                doc.put(e.getKey(), new BsonString(e.getValue()));
                continue;
            }
            String[] sp = splitProperty(e.getValue());
            UIElement element = root.select(sp[0]);
            Object value = element == null ? null : element.getProperty(sp[1]);
            if (value instanceof Double d) {
                doc.put(e.getKey(), new BsonDouble(d));
            } else if (value != null) {
                doc.put(e.getKey(), new BsonString(UIElement.render(value)));
            }
        }
        return doc;
    }

    private static boolean isReference(String key, String value) {
        return key.startsWith("@") && value.startsWith("#");
    }

    /** "#A #B.Text" → {"#A #B", "Text"}. */
    public static String[] splitProperty(String selectorDotProperty) {
        int dot = selectorDotProperty.lastIndexOf('.');
        if (dot <= 0 || dot == selectorDotProperty.length() - 1) {
            throw new IllegalArgumentException("Expected 'selector.Property', got '" + selectorDotProperty + "'");
        }
        return new String[] {selectorDotProperty.substring(0, dot), selectorDotProperty.substring(dot + 1)};
    }
}
