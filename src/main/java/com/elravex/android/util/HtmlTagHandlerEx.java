package com.elravex.android.util;

import android.text.Editable;
import android.text.Html;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.XMLReader;

/**
 * Html.TagHandler that hands tags to registered handlers and keeps a stack of opened tags, so each
 * closing tag goes back to the handler that accepted its opening tag.
 */
public class HtmlTagHandlerEx implements Html.TagHandler {
	/**
	 * handlesTag decides whether a handler claims a tag, and handleTag returns whether it used it.
	 * An opening tag is pushed only when handleTag returns true.
	 */
	private static interface TagHandlerImpl {
		boolean handlesTag(final boolean opening, final String tag, final Stack<TagHandlerMapping> tagsStack);
		boolean handleTag(final boolean opening, final String tag, final Editable output, final XMLReader xmlReader, final Stack<TagHandlerMapping> tagsStack);
	}

	/**
	 * Pairs a tag name with the handler that accepted its opening tag. The name is fixed and the
	 * handler can be replaced.
	 */
	private static final class TagHandlerMapping implements Map.Entry<String, TagHandlerImpl> {
		private final String mTag;
		private TagHandlerImpl mTagHandlerImpl;

		public TagHandlerMapping(final String tag, final TagHandlerImpl tagHandlerImpl) {
			super();

			mTag = tag;
			mTagHandlerImpl = tagHandlerImpl;
		}

		public final String getTag() {
			return getKey();
		}

		public final TagHandlerImpl getTagHandlerImpl() {
			return getValue();
		}

		@Override
		public String getKey() {
			return mTag;
		}

		@Override
		public TagHandlerImpl getValue() {
			return mTagHandlerImpl;
		}

		@Override
		public TagHandlerImpl setValue(final TagHandlerImpl tagHandlerImpl) {
			mTagHandlerImpl = tagHandlerImpl;

			return tagHandlerImpl;
		}
	}

	private final Collection<TagHandlerImpl> mTagHandlers;
	private final Stack<TagHandlerMapping> mTagsStack;

	public HtmlTagHandlerEx() {
		super();

		// The first handler that claims a tag wins, so the order of this list decides who handles
		// a tag.
		mTagHandlers = Arrays.asList((TagHandlerImpl)new UlTagHandlerImpl());
		mTagsStack = new Stack<TagHandlerMapping>();
	}

	@Override
	public void handleTag(final boolean opening, final String tag, final Editable output, final XMLReader xmlReader) {
		if (!opening) {
			TagHandlerMapping tagHandlerMapping;
			// The stack is searched from the top down, ignoring case. A closing tag with no open
			// entry is ignored.
			for (int i = mTagsStack.size() - 1; i >= 0; i--) {
				tagHandlerMapping = mTagsStack.get(i);

				if (tagHandlerMapping.getKey().equalsIgnoreCase(tag)) {
					TagHandlerMapping poppedTagHandlerMapping;

					// This will unwind the stack back to the item retrieved
					// from it above.
					// Probably the item we want to remove is already on top of
					// the stack,
					// but we still start popping items from it until we reach
					// the given one above.
					// The reason is: sometimes malformed HTML code may push more
					// elements
					// into the stack, i.e.
					// brokenUl = "<ul><li>Pippo<ul><li>Pluto<li>Paperino</ul>";
					// In the above HTML code snippet, the <li> elements' end
					// tags are
					// missing as well as the </ul>, but all the related tag
					// handlers are
					// registered on the stack, so we must make sure the stack
					// won't
					// be out of sync with the tag handlers.
					do {
						poppedTagHandlerMapping = mTagsStack.pop();
					} while (poppedTagHandlerMapping != tagHandlerMapping);

					// Perform the tag handling only after the tags stack has
					// been unwound
					// so the stack will more likely be in sync with the tag
					// handlers on it.
					tagHandlerMapping.getValue().handleTag(opening, tag, output, xmlReader, mTagsStack);

					// Finally we can exit the method.
					return;
				}
			}
		}
		else {
			// Only the first handler that claims the tag is used. If it returns false, nothing is
			// pushed and its closing tag is later ignored.
			final List<TagHandlerImpl> possibleTagHandlers = new ArrayList<HtmlTagHandlerEx.TagHandlerImpl>();

			for (TagHandlerImpl tagHandlerImpl : mTagHandlers) {
				if (tagHandlerImpl.handlesTag(opening, tag, mTagsStack)) {
					possibleTagHandlers.add(tagHandlerImpl);
				}
			}

			if (possibleTagHandlers.size() > 0) {
				final TagHandlerImpl tagHandlerImpl = possibleTagHandlers.get(0);
				final boolean handled = tagHandlerImpl.handleTag(opening, tag, output, xmlReader, mTagsStack);

				if (handled) {
					mTagsStack.push(new TagHandlerMapping(tag, tagHandlerImpl));
				}
			}
		}
	}

	/**
	 * Renders <ul>/<li> as bulleted lines indented with one tab per nesting level.
	 */
	private static class UlTagHandlerImpl implements TagHandlerImpl {
		private static final class NestedLevel {
			private final char mIndentChar;
			private final int mIndentCount;
			private final char mListChar;

			public NestedLevel(final char listChar, final char indentChar, final int indentCount) {
				super();

				mListChar = listChar;
				mIndentChar = indentChar;
				mIndentCount = indentCount;
			}

			public final char getListChar() {
				return mListChar;
			}

			public final char getIndentChar() {
				return mIndentChar;
			}

			public final int getIndentCount() {
				return mIndentCount;
			}

			public final String getIndent() {
				final StringBuilder indentBuilder = new StringBuilder();

				for (int i = 0; i < mIndentCount; i++) {
					indentBuilder.append(mIndentChar);
				}

				return indentBuilder.toString();
			}
		}

		private static final String LI_TAG = "li";
		private static final String UL_TAG = "ul";
		/**
		 * One entry per open <ul>. The innermost level is on top.
		 */
		private final Stack<NestedLevel> mNestedLevels = new Stack<NestedLevel>();

		@Override
		public boolean handlesTag(final boolean opening, final String tag, final Stack<TagHandlerMapping> tagsStack) {
			boolean handles = false;

			if (tag.equalsIgnoreCase(UL_TAG)) {
				// An opening <ul> is always accepted, and a closing one only while a level is
				// open.
				handles = opening || mNestedLevels.size() > 0;
			}
			else if (tag.equalsIgnoreCase(LI_TAG)) {
				// An <li> is only accepted inside a <ul>.
				handles = mNestedLevels.size() > 0;
			}

			return handles;
		}

		@Override
		public boolean handleTag(final boolean opening, final String tag, final Editable output, final XMLReader xmlReader, final Stack<TagHandlerMapping> tagsStack) {
			boolean handled = true;

			if (tag.equalsIgnoreCase(UL_TAG)) {
				if (opening) {
					// Depth n indents with n tabs, so a list nested in two others gets three tabs.
					mNestedLevels.push(new NestedLevel('\u2022', '\t', mNestedLevels.size() + 1));
				}
				else {
					mNestedLevels.pop();
				}
			}
			else if (tag.equalsIgnoreCase(LI_TAG) && mNestedLevels.size() > 0 && opening) {
				final NestedLevel nestedLevel = mNestedLevels.peek();

				// Each item starts a new line: indent, bullet, space. At depth 2 this is "\n\t\t•
				// ".
				output.append('\n');
				output.append(nestedLevel.getIndent());
				output.append(nestedLevel.getListChar());
				output.append(' ');
			}
			else {
				// Closing <li> and any other tag produce no output.
				handled = false;
			}

			return handled;
		}
	}
}
