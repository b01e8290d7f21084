/*
 * Keeps a rule list per view and checks each view's text against its list, either on request or
 * when an EditText loses focus. Validating a view also validates the views it depends on,
 * recursively, and merges their failures into its own list. A path list of views already in the
 * chain stops loops. Each visited view's result goes to the listener, and edited EditTexts are
 * recorded in a set of changed fields.
 */
package com.alnerio.digitiltreader.validation;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//TODO: What about checkboxes and toggle buttons?
public class Validator {
    /**
     * A view keeps its entry, possibly empty, after its rules are removed, so the validate methods
     * still visit it and treat it as passing.
     */
    Map<View, List<Rule>> rules = new HashMap<>();
    /**
     * The text watchers fill this set, and nothing in this class empties it. getChangedFields
     * hands out the set itself.
     */
    Set<View> changedFields = new HashSet<>();
    /**
     * Links are one-way: validating a key view also validates the listed views, not the reverse.
     */
    Map<View, List<View>> dependencies = new HashMap<>();
    OnFieldValidatedListener listener;

    /**
     * A rule equal to one already listed is ignored. Each new rule on an EditText adds another
     * text watcher and sets the focus listener again, replacing any set earlier.
     */
    public void add(final View view, Rule rule) {
        List<Rule> viewRules = rules.get(view);
        if (viewRules == null) {
            viewRules = new ArrayList<>();
            rules.put(view, viewRules);
        }
        if (!viewRules.contains(rule)) {
            viewRules.add(rule);
            if (view instanceof EditText) {
                final EditText editText = (EditText)view;
                editText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {}

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        changedFields.add(view);
                    }

                });
                // On gaining focus, the listener gets the field with a null rule list, the same as
                // a passing result. Losing focus runs the full check, dependencies included.
                view.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            if (listener != null) {
                                listener.onFieldValidated(view, null);
                            }
                        } else {
                            validate(view, null);
                        }
                    }
                });
            }
        }
    }

    public void add(View view, Rule... rules) {
        for (Rule rule : rules) {
            add(view, rule);
        }
    }

    public void remove(View view, Rule[] rules) {
        for (Rule rule : rules) {
            remove(view, rule);
        }
    }

    /**
     * The view keeps its map entry even when its list becomes empty.
     */
    public void remove(View view, Rule rule) {
        List<Rule> viewRules = rules.get(view);
        if (viewRules != null) {
            viewRules.remove(rule);
        }
    }

    public void addDependency(View value, View dependency) {
        List<View> viewDependencies = dependencies.get(value);
        if (viewDependencies == null) {
            viewDependencies = new ArrayList<>();
            dependencies.put(value, viewDependencies);
        }
        viewDependencies.add(dependency);
    }

    /**
     * Only failing views appear, each with its own failures plus those of its dependencies, so one
     * rule can be listed under several views. All views pass when the map is empty.
     */
    public Map<View, List<Rule>> validate() {
        Map<View, List<Rule>> failedFields = new HashMap<>();
        for (View view : rules.keySet()) {
            List<Rule> failedRules = validate(view, null);
            if (failedRules != null)
                failedFields.put(view, failedRules);
        }
        return failedFields;
    }

    /**
     * Path holds the views already being checked in this chain; callers outside pass null.
     */
    public List<Rule> validate(View field, List<View> path) {
        List<Rule> viewRules = rules.get(field);
        if (viewRules == null) {
            return null;
        }
        List<Rule> failedRules = new ArrayList<Rule>();
        for (Rule rule : viewRules) {
            // Views that are not EditTexts give each rule a null value.
            if (!rule.validate(getValue(field)))
                failedRules.add(rule);
        }

        List<View> viewDependencies = getDependencies(field);
        if (viewDependencies != null) {
            // If A depends on B and B depends on A, checking A puts A on the path and checks B. B
            // adds itself, then skips A, so the recursion ends.
            if (path == null)
                path = new ArrayList<View>();
            path.add(field);
            for (View dependency : viewDependencies) {
                if (path.contains(dependency))
                    continue;
                List<Rule> moreFailedRules = validate(dependency, path);
                if (moreFailedRules != null)
                    failedRules.addAll(moreFailedRules);
            }
        }
        // Null rather than an empty list signals success to callers and the listener.
        if (failedRules.size() == 0)
            failedRules = null;
        // The listener hears about every view visited, dependencies included, each with its own
        // merged failures.
        if (this.listener != null) {
            this.listener.onFieldValidated(field, failedRules);
        }
        return failedRules;
    }

    /**
     * Stops at the first failing view in the map's order, so later views are neither checked nor
     * reported to the listener.
     */
    public boolean validateAll() {
        for (View field : rules.keySet()) {
            List<Rule> failedRules = validate(field, null);
            if (failedRules != null)
                return false;
        }
        return true;
    }

    /**
     * Returns null for any view that is not an EditText.
     */
    public String getValue(View field) {
        String value = null;
        if (field instanceof EditText) {
            value = ((EditText)field).getText().toString();
        }

        return value;
    }

    public Set<View> getChangedFields() {
        return this.changedFields;
    }

    public List<View> getDependencies(View field) {
        return this.dependencies.get(field);
    }

    public OnFieldValidatedListener getOnFieldValidatedListener() {
        return this.listener;
    }

    public void setOnFieldValidatedListener(OnFieldValidatedListener value) {
        this.listener = value;
    }
}
