/*
 * An image item pointing at a stored file by id, with a mime type and a size in millimetres; its
 * text is set to "Bild" on construction. equals, update and copy work on these fields.
 */
package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("image")
public class FredImageQuestion extends FredQuestion
	{

		@XStreamAlias("fileId")
		private int fileId;

		@XStreamAlias("mimetype")
		private String mimetype;

		// abs size
		@XStreamAlias("withmm")
		private int widthMm;
		@XStreamAlias("heightMm")
		private int heightMm;

		/**
		 * Arguments come as width then height, with the file id last.
		 */
		public FredImageQuestion(String mimetype, final int widthMm, final int heightMm,
			final int fileId)
			{
				super("Bild");
				this.mimetype = mimetype;
				this.heightMm = heightMm;
				this.widthMm = widthMm;
				this.fileId = fileId;
			}

		public final int getFileId()
			{
				return fileId;
			}

		public final String getMimetype()
			{
				return mimetype;
			}

		public final int getWidthMm()
			{
				return widthMm;
			}

		public final int getHeightMm()
			{
				return heightMm;
			}

		@Override
		public final FredQuestionType getType()
			{
				return FredQuestionType.IMAGE;
			}

		final public void setFileId(final int fileid)
			{
				this.fileId = fileid;
			}

		/**
		 * After the base class check, equality needs the same file id, width and height.
		 */
		@SuppressWarnings( { "OverriddenMethodCallDuringObjectConstruction" })
		@Override
		public boolean equals(Object o)
			{
				boolean eq = super.equals(o);
				if (!eq)
					return false;
				if (this == o)
					return true;

				if (!(o instanceof FredImageQuestion))
					return false;

				final FredImageQuestion q = (FredImageQuestion) o;
				if (fileId != q.fileId)
					return false;
				if (widthMm != q.widthMm)
					return false;
				if (heightMm != q.heightMm)
					return false;
				return true;
			}

		/**
		 * q must be an image question, else the cast throws; all four fields are taken over, so
		 * this item may then point at a different file.
		 */
		@Override
		final void update(final FredQuestion q)
			{
				super.update(q);
				FredImageQuestion iq = (FredImageQuestion) q;
				this.fileId = iq.fileId;
				this.widthMm = iq.widthMm;
				this.heightMm = iq.heightMm;
				this.mimetype = iq.mimetype;
			}

		/**
		 * The copy keeps the file id, so both items refer to the same stored file.
		 */
		@Override
		public final FredQuestion copy()
			{
				return new FredImageQuestion(mimetype, widthMm, heightMm, fileId);
			}
	}
