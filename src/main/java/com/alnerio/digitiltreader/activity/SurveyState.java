package com.alnerio.digitiltreader.activity;

/**
 * All the many states a survey can be in.
 */
public enum SurveyState
{
	Start0Pass,

	Survey0Pass,

	End0Pass,

	Start180Pass,

	Survey180Pass,

	End180Pass,

	ChooseDepth0Pass,

	ChooseDepth180Pass,

	Correct0Pass,

	Correct180Pass
}
