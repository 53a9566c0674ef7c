/*
 * Turns one category object from the help JSON into a display name, a metric short name and two
 * parallel immutable lists of questions and answers. The constructor throws JSONException when the
 * name is empty or the content array is missing or empty. It keeps only entries whose question and
 * answer are both non-empty, and records one metric event tagged with the category.
 */
package com.amazon.ihm.richard.help;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpContentNode {

    private final String categoryName;
    private final String metricName;
    private final List<String> questions;
    private final List<String> answers;

    public HelpContentNode(final JSONObject categoryNode, final MetricsFactory metricsFactory) throws JSONException {
        // get throws JSONException when the key is absent, and toString turns a JSON null into the
        // text "null", so only an explicit empty string fails the check below.
        this.categoryName = categoryNode.get("category").toString();
        // The short name is not checked here and may be empty; HelpFragment skips its click metric
        // in that case.
        this.metricName = categoryNode.get("categoryShortName").toString();
        if (Strings.isNullOrEmpty(categoryName)) {
            throw new JSONException("CategoryName is missing");
        }
        final ImmutableList.Builder<String> questionsListBuilder = ImmutableList.builder();
        final ImmutableList.Builder<String> answersListBuilder = ImmutableList.builder();

        final JSONArray contentNodes = categoryNode.getJSONArray("content");
        // An empty array is rejected here; a missing key has already thrown inside getJSONArray.
        if (contentNodes == null || contentNodes.length() == 0) {
            throw new JSONException("No contents found in json output");
        }

        final MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "HelpContentCacheManager");
        try {
            metricEvent.addString("HelpCategory", this.metricName);
            metricEvent.addString("HelpCategoryName", this.categoryName);

            for (int index = 0; index < contentNodes.length(); index++) {
                final JSONObject contentNode = contentNodes.getJSONObject(index);
                final String question = contentNode.get("question").toString();
                final String answer = contentNode.get("answer").toString();
                // Both lists grow together, so index i of questions pairs with index i of answers.
                // For example, entries (Q1,A1), (Q2,""), (Q3,A3) give questions [Q1,Q3] and
                // answers [A1,A3], and one failure counter of 1 is added.
                if (!Strings.isNullOrEmpty(question) && !Strings.isNullOrEmpty(answer)) {
                    questionsListBuilder.add(question);
                    answersListBuilder.add(answer);
                    metricEvent.addCounter("HelpContentNodeQuestionAnswerPairingFailure", 0.0);
                } else {
                    metricEvent.addCounter("HelpContentNodeQuestionAnswerPairingFailure", 1.0);
                }
            }
        } finally {
            // Recorded even when a content entry throws, so the category tags are sent before the
            // exception leaves the constructor.
            metricsFactory.record(metricEvent);
        }

        this.questions = questionsListBuilder.build();
        this.answers = answersListBuilder.build();
    }

    public String getCategoryName() {
        return categoryName;
    }

    public List<String> getQuestions() {
        return questions;
    }

    public List<String> getAnswers() {
        return answers;
    }

    public String getMetricName() {
        return metricName;
    }

}
