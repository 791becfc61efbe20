/*
 * Holds one page of a paper as plain fields plus one packed int of status bits. Each bit-field
 * setter first clears its own bits with a mask and then ORs the new value in, so the other fields
 * in the word stay as they were. Each getter shifts its field down and masks it. getFlags and
 * setFlags move the whole word at once, while addFlags can only set bits.
 */
package com.quararex.youni.news.paper.cache;

/**
 * Flags layout: bit 0 new, bits 1-4 state, bit 8 cached, bit 9 loaded, bits 10-13 level, bits
 * 16-23 type. The whole word is stored in the READ column.
 */
public final class Page
{
	private long date = 0L;
	private long dataId = 0L;
	private String description = null;
	private String title = null;
	private String imageUrl;
	private String url;
	private int flags = 0;
	private int reserved = 0;
	private long id;
	private int paperId = 0;
	private ChannelInfo paper = null;

	public final int getFlags()
	{
		return this.flags;
	}

	public final void setLoaded(boolean isLoaded)
	{
		if (isLoaded)
		{
			// 512 is 1 << 9, the loaded bit; clearing it with ~512 leaves every other field in the
			// word unchanged.
			this.flags |= 512;
		}
		else
		{
			this.flags &= ~512;
		}
	}

	public final boolean isLoaded()
	{
		return (this.flags >> 9 & 0x1) == 1;
	}

	/**
	 * Sets or clears the cached bit according to the argument.
	 */
	public final void setCached(boolean cached)
	{
		if (cached)
		{
			this.flags |= 256;
		}
		else
		{
			this.flags &= ~256;
		}
	}

	public final boolean isCached()
	{
		return (this.flags >> 8 & 0x1) == 1;
	}

	public final void setLevel(int level)
	{
		// -15361 clears bits 10-13. The level is not masked, so values above 15 spill into higher
		// bits.
		this.flags &= -15361;
		this.flags |= (level << 10);
	}

	public final int getLevel()
	{
		return (this.flags >> 10 & 0xF);
	}

	public final void setType(int type)
	{
		// -16711681 clears bits 16-23. Example: setType(7) leaves 0x70000 in that field.
		this.flags &= -16711681;
		this.flags |= type << 16;
	}

	public final int getType()
	{
		return (this.flags >> 16 & 0xFF);
	}

	public final void setState(int state)
	{
		// -31 clears bits 1-4.
		this.flags &= -31;
		// Example: setState(3) ORs in 6, and getState then returns 3. As with level, state is not
		// masked before the shift.
		this.flags |= state << 1;
	}

	public final void setId(long id)
	{
		this.id = id;
	}

	public final int getState()
	{
		return (this.flags >> 1 & 0xF);
	}

	public final long getId()
	{
		return this.id;
	}

	public final String getTitle()
	{
		return this.title;
	}

	public final void setTitle(String title)
	{
		this.title = title;
	}

	public final String getDescription()
	{
		return this.description;
	}

	public final void setDescription(String description)
	{
		this.description = description;
	}

	public final int isNew()
	{
		// Returns the raw bit, 0 or 1, rather than a boolean.
		return this.flags & 0x1;
	}

	public final void addFlags(int flags)
	{
		// Only sets bits. ORing into a field that already holds a value mixes the two, so use the
		// field setters to change state, level or type.
		this.flags |= flags;
	}

	public final long getDate()
	{
		return this.date;
	}

	public final void setDate(long time)
	{
		this.date = time;
	}

	public final long getDataId()
	{
		return this.dataId;
	}

	public final void setDataId(long dataId)
	{
		this.dataId = dataId;
	}

	public final String getImageUrl()
	{
		return this.imageUrl;
	}

	public final void setImageUrl(String imageUrl)
	{
		this.imageUrl = imageUrl;
	}

	public final long getRowId()
	{
		// Returns the same value as getId.
		return this.id;
	}

	public final void setUrl(final String url)
	{
		this.url = url;
	}

	public final String getUrl()
	{
		return this.url;
	}

	public final void setPaperId(int paperId)
	{
		this.paperId = paperId;
	}

	public final int getPaperId()
	{
		return this.paperId;
	}

	public final void setPaper(ChannelInfo paper)
	{
		// Leaves paperId unchanged; the two are set independently.
		this.paper = paper;
	}

	public final ChannelInfo getPaper()
	{
		return this.paper;
	}

	public final void setFlags(int from)
	{
		// Replaces the whole word, including the new bit, which has no setter of its own.
		this.flags = from;
	}
}
