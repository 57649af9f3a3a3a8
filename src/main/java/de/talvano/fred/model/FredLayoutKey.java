/*
 * Lists the page layout settings, each with a storage key, a German display name and a default
 * value. Text settings name the variables they accept, while flag settings store "t" or "f" and
 * are read with booleanValue. supportsVariable decides whether a variable may appear in a given
 * setting.
 */
package de.talvano.fred.model;

import org.jetbrains.annotations.NonNls;

public enum FredLayoutKey
	{
		HEADER("pageHeader", "Kopfzeile", "$$examName$$", false, true, false, FredVariables.HEADER_FOOTER_VARIABLES),
		FOOTER("pageFooter", "Fu\u00dfzeile", "$$today$$, Seite $$page$$", false, true, false, FredVariables.HEADER_FOOTER_VARIABLES),
		INTRO("pageIntro", "Einleitung", "", false, true, false, FredVariables.INTRO_OUTRO_VARIABLES),
		OUTRO("outro", "Schlusstext", "", false, true, false, FredVariables.INTRO_OUTRO_VARIABLES),
		/**
		 * These two also accept any variable that supports vignette metadata, besides the points
		 * variable listed here.
		 */
		PRE_VIGNETTE("preVignette", "Vor jeder Aufgabe", "", false, false, true, new FredVariable[] { FredVariables.QUESTION_POINTS }),
		POST_VIGNETTE("postVignette", "Nach jeder Aufgabe", "", false, false, true, new FredVariable[] { FredVariables.QUESTION_POINTS }),
		
		/**
		 * Flag settings pass null as the variable list and false for hasVignette, so
		 * supportsVariable returns false for them.
		 */
		INCLUDE_TEXT_SAMPLE_SOLUTION("inclTextSampleSol", "Musterl\u00f6sungstext ausgeben", "t", true, false, false, null),
		EACH_QUESTION_POINTS("eachQuestionPoints", "Punkte nach jeder Frage einblenden", "t", true, false, false, null),
		LINEBREAK_AFTER_NUMBERING("lineBrAfterNumbering", "Nach der Aufgabennumer die Zeile umbrechen", "f", true, false, false, null),
		KEEP_QUESTIONS_TOGETHER("keepQuestionsTogether", "Neue Seite, wenn Frage und Antwortoptionen durch Seitenumbruch getrennt w\u00fcrden", "f", true, false, false, null),
		CODED_ANSWERS("codedAnswers", "Antwortoptionen kodieren", "f", true, false, false, null),

		/**
		 * Takes the same variables as header and footer but is not a text area.
		 */
		TITLE("pageTitle", "Titel", "$$examName$$", false, false, false, FredVariables.HEADER_FOOTER_VARIABLES),;
		
		private boolean isBoolean;
		private boolean isTextArea;
		private boolean hasVignette;
		private String key;
		private String displayName;
		private String defaultValue;
		private FredVariable[] supportedVariables;

		private FredLayoutKey(@NonNls String key, String displayName, String defaultValue,
			boolean isBoolean, boolean isTextArea, boolean hasVignette, FredVariable[] supportedVariables)
			{
				this.key = key;
				this.displayName = displayName;
				this.defaultValue = defaultValue;
				this.isBoolean = isBoolean;
				this.isTextArea = isTextArea;
				this.hasVignette = hasVignette;
				this.supportedVariables = supportedVariables;
			}

		public final boolean isBoolean()
			{
				return isBoolean;
			}

		public final String getDefaultValue()
			{
				return defaultValue;
			}

		public final boolean isTextArea()
			{
				return isTextArea;
			}

		public final String getKey()
			{
				return key;
			}

		public final String getDisplayName()
			{
				return displayName;
			}

		/**
		 * Variables match by key, not by identity. Example: PRE_VIGNETTE with QUESTION_POINTS
		 * matches in the loop; with another variable it is true only if that variable supports
		 * vignette metadata.
		 */
		public final boolean supportsVariable(final FredVariable variable)
			{
				if (supportedVariables != null)
					{
						for (final FredVariable supported : supportedVariables)
							{
								if (supported.getKey().equals(variable.getKey()))
									{
										return true;
									}
							}
					}
				if (hasVignette && variable.supportsVignetteMetadatas())
					return true;
				return false;
			}

		/**
		 * Only the exact string "t" gives true; "f", null, "T" or "true" all give false.
		 */
		public static boolean booleanValue(String value)
			{
				if ("t".equals(value))
					return true;
				return false;
			}




	}
