/*
 * Describes an author by display name, unique id and about text, each written under a short
 * XStream element name, and creates or recognises demo authors by name.
 */
package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.jetbrains.annotations.NonNls;

@XStreamAlias("author")
public class FredAuthor
	{
		@XStreamAlias("name")
		String displayName;

		@XStreamAlias("id")
		String uniqueId;

		@XStreamAlias("about")
		String about;

		public FredAuthor(String displayName, String uniqueId, String about)
			{
				super();
				this.displayName = displayName;
				this.uniqueId = uniqueId;
				this.about = about;
			}

		public String getDisplayName()
			{
				return displayName;
			}

		/**
		 * True for the current demo name and also for the older one, so authors stored under
		 * either name count as demo users.
		 */
		public boolean isDemoUser()
			{
				return displayName.equals(DEMO_AUTHOR_NAME)
					|| displayName.equals(OLD_DEMO_AUTHOR_NAME);
			}

		@NonNls
		private static final String OLD_DEMO_AUTHOR_NAME =
			"Demo-Benutzer";
		@NonNls
		public static final String DEMO_AUTHOR_NAME =
			"Demo";
		
		/**
		 * Appends the current time in milliseconds to the demo name, so demo users created in
		 * different milliseconds get different ids; the about text is empty.
		 */
		public static FredAuthor genDemoUser()
			{
				return new FredAuthor(DEMO_AUTHOR_NAME, DEMO_AUTHOR_NAME + System.currentTimeMillis(), "");
			}
	}
