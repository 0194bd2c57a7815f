/*
 * Form item that holds CheckItem entries and runs them as an exclusive, multiple, implicit or
 * popup choice. A single choice is tracked both in selectedIndex and in each entry's selected
 * flag, while a multiple choice uses the flags alone. A popup switches on popupClosed between
 * painting a one-line ChoiceItem2 label, made of the chosen text plus an arrow image, and painting
 * the full list inherited from ItemHolder. Key events and the select commands both route through
 * setSelected, openPopup and closePopup. A change marks the item unmeasured and requests a
 * repaint, and a committed change on a FormScreen also calls notifyStateChanged.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceGroup
extends ItemHolder
implements ChoiceModel, ItemCommandHandler
{
    /**
     * Chosen entry for single-choice types. clearSelection sets it to -1 to mean nothing is
     * chosen.
     */
    private int selectedIndex;
    private boolean multiple;
    private int choiceType;
    /**
     * True only for the implicit type. getSelectedIndex then reports the focused entry, and FIRE
     * or a number key sends the select command to the screen.
     */
    private boolean defaultSelectable;
    private Command selectCommand;
    private static Image arrowImage;
    private boolean popup;
    private int foregroundColor = 0;
    private int backgroundColor = 16777215;
    /**
     * Painted instead of the list while a popup is closed, and measured in its place by
     * layoutContent.
     */
    private ChoiceItem2 popupLabel;
    private boolean popupClosed;
    /**
     * boundsTop at the moment the popup opened, which closePopup compares against to restore the
     * parent's scroll.
     */
    private int savedTop;
    /**
     * Receives any command that onItemCommand does not treat as a select command.
     */
    private ItemCommandHandler itemListener;

    public ChoiceGroup(String title, int choiceType, ValueTable style)
    {
        this(title, choiceType, new String[0], null, style, false);
    }

    /**
     * Type 1 is exclusive, 2 is multiple and 4 is the popup form. Type 3 is accepted only when
     * allowImplicit is true. Any other type throws.
     */
    public ChoiceGroup(String title, int choiceType, String[] stringElements, Image[] imageElements, ValueTable style, boolean allowImplicit)
    {
        super(title, false, style, -1, -1);
        if (choiceType != Choice.EXCLUSIVE)
        {
            if (choiceType == Choice.MULTIPLE)
            {
                multiple = true;
            }
            else if (choiceType == Choice.POPUP)
            {
                popup = true;
                popupClosed = true;
                // The label uses the group's itemStyle, right alignment, mode 2 and this group as
                // parent, so it lays out as part of this item.
                popupLabel = new ChoiceItem2(null, null, this.itemStyle);
                popupLabel.setAlignment(Graphics.RIGHT);
                popupLabel.setMode(2);
                popupLabel.parent = this;
            }
            else if (choiceType != Choice.IMPLICIT || !allowImplicit)
            {
                throw new IllegalArgumentException();
            }
            else
            {
                defaultSelectable = true;
                // The implicit type asks for focus to be applied once layout happens.
                focusPending = true;
            }
        }
        // Images are optional, but when given there must be exactly one per string, otherwise the
        // constructor throws.
        if (imageElements != null && imageElements.length != stringElements.length)
        {
            throw new IllegalArgumentException();
        }
        this.choiceType = choiceType;
        for (int i = 0; i < stringElements.length; ++i)
        {
            Image choiceImage = null;
            if (imageElements != null)
            {
                choiceImage = imageElements[i];
            }
            // Each entry is built with choiceType, so the CheckItem knows which kind of choice it
            // belongs to.
            append(stringElements[i], choiceImage, style);
        }
        // Every type except multiple gets the select command for making a selection.
        if (choiceType != Choice.MULTIPLE)
        {
            addCommand(SelectionList.SELECT_COMMAND);
        }
        // The group handles its own item commands through onItemCommand.
        commandListener = this;
    }

    /**
     * The arrow image is shared statically, so it is drawn with the colours of the first
     * instance that creates it.
     */
    public Image getArrowImage()
    {
        if (arrowImage == null)
        {
            // The image is 9 by 12 pixels, so the 10 by 13 fill is clipped to cover all of it.
            arrowImage = Image.createImage(9, 12);
            Graphics g = arrowImage.getGraphics();
            g.setColor(backgroundColor);
            g.fillRect(0, 0, 10, 13);
            g.setColor(foregroundColor);
            // A bar across the top row, then a shaft in columns 3 to 5 from row 3 down to rows 9
            // and 10, widened by rows 7 and 8 into a downward point.
            g.drawLine(0, 0, 9, 0);
            g.drawLine(3, 3, 3, 9);
            g.drawLine(4, 3, 4, 10);
            g.drawLine(5, 3, 5, 9);
            g.drawLine(2, 8, 6, 8);
            g.drawLine(1, 7, 7, 7);
        }
        return arrowImage;
    }

    public String getString(int elementNum)
    {
        return ((CheckItem) itemsList.get(elementNum)).getText();
    }

    public int append(String stringElement, Image imageElement, ValueTable style)
    {
        add(new CheckItem(stringElement, imageElement, choiceType, style));
        // For a closed popup that has nothing chosen, the first appended entry becomes both the
        // label text and the selection.
        if (popup && popupClosed && selectedIndex == -1)
        {
            popupLabel.setText(stringElement);
            selectedIndex = 0;
        }
        return itemsList.size() - 1;
    }

    public void set(int elementNum, String stringPart, Image imagePart)
    {
        set(elementNum, stringPart, imagePart, null);
    }

    public void set(int elementNum, String stringPart, Image imagePart, ValueTable style)
    {
        CheckItem item = (CheckItem) itemsList.get(elementNum);
        item.setText(stringPart);
        // A null image or style keeps the entry's current one; only the text is always replaced.
        if (imagePart != null)
        {
            item.setImage(imagePart);
        }
        if (style != null)
        {
            item.setStyle(style);
        }
        // Layout is reset only if it had been done; an unmeasured item is measured before its next
        // paint anyway.
        if (measured)
        {
            measured = false;
            requestRepaint();
        }
    }

    public void clearSelection()
    {
        clear();
        selectedIndex = -1;
    }

    public int getSelectedIndex()
    {
        // Multiple choice and an empty list both report -1, and the implicit type reports whatever
        // is focused.
        if (multiple || itemsList.size() == 0)
        {
            return -1;
        }
        if (defaultSelectable)
        {
            return focusedIndex;
        }
        return selectedIndex;
    }

    public int getSelectedFlags(boolean[] selectedFlags_return)
    {
        // The array may be longer than the list; slots past the last entry are left untouched.
        if (selectedFlags_return.length < itemsList.size())
        {
            throw new IllegalArgumentException();
        }
        CheckItem[] itemArray = (CheckItem[]) itemsList.toArray(new CheckItem[itemsList.size()]);
        int selectedCount = 0;
        for (int i = 0; i < itemArray.length; ++i)
        {
            if (itemArray[i].selected)
            {
                selectedFlags_return[i] = true;
                ++selectedCount;
                continue;
            }
            selectedFlags_return[i] = false;
        }
        return selectedCount;
    }

    public void setSelected(int elementNum, boolean selected)
    {
        // Multiple choice sets or clears just that entry. A single choice ignores a deselect
        // request and moves the selection instead.
        if (multiple)
        {
            ((CheckItem) itemsList.get(elementNum)).setSelected(selected);
        }
        else
        {
            if (!selected)
            {
                return;
            }
            // The previous entry is cleared first, so at most one entry stays selected.
            if (selectedIndex != -1)
            {
                ((CheckItem) itemsList.get(selectedIndex)).setSelected(false);
            }
            CheckItem item = (CheckItem) itemsList.get(elementNum);
            item.setSelected(true);
            selectedIndex = elementNum;
            // Before the first layout the focus cannot be placed, so it is recorded as pending
            // with the index to apply later.
            if (measured)
            {
                focusItem(selectedIndex, item);
            }
            else
            {
                focusPending = true;
                pendingFocusIndex = elementNum;
            }
            if (popup)
            {
                popupLabel.setText(item.getText());
            }
        }
        // Any selection change forces a new layout and repaint.
        if (measured)
        {
            measured = false;
            requestRepaint();
        }
    }

    public void paint(int x, int y, int left, int right, Graphics g)
    {
        // A closed popup paints only its label, not the list.
        if (popup && popupClosed)
        {
            popupLabel.paint(x, y, left, right, g);
        }
        else
        {
            super.paint(x, y, left, right, g);
        }
    }

    public void layoutContent(int w, int h)
    {
        // The full list is laid out first, then a closed popup overrides the content size with the
        // label's size.
        super.layoutContent(w, h);
        if (popup)
        {
            // The arrow is attached lazily here, the first time the popup is laid out.
            if (popupLabel.image == null)
            {
                popupLabel.setImage(getArrowImage());
            }
            if (popupClosed)
            {
                // If nothing set the label text yet, it falls back to the first entry's text.
                if (popupLabel.getText() == null && itemsList.size() > 0)
                {
                    popupLabel.setText(((CheckItem) itemsList.get(0)).getText());
                }
                if (!popupLabel.measured)
                {
                    // The label is measured with the available size grown by the left and top
                    // insets. For example, a margin of 2, a border of 1 and a padding of 3 on both
                    // sides add 12 to each dimension.
                    int twoPadding =  marginLeft + borderWidth + paddingLeft + marginTop + borderWidth + paddingTop;
                    popupLabel.measure(w + twoPadding, h + twoPadding);
                }
                contentWidth = popupLabel.contentWidth;
                contentHeight = popupLabel.contentHeight;
            }
        }
    }

    public String getTypeName()
    {
        return "choicegroup";
    }

    /**
     * Collapses the popup. The parent scroll is restored by however far the group moved while it
     * was expanded.
     */
    private void closePopup()
    {
        popupClosed = true;
        // If the group moved up while open, the parent's scroll offset grows by the same amount.
        // For example, savedTop 80 and boundsTop 50 add 30.
        int extraScroll = savedTop - boundsTop;
        if (extraScroll > 0 && parent instanceof ItemHolder)
        {
            ((ItemHolder) parent).scrollOffset += extraScroll;
        }
        internalX = -9999;
        // A negative own scroll is shifted by the height lost when collapsing, then capped at 0.
        // For example, -40 + (100 - 20) = 40, which is capped to 0.
        if (scrollOffset < 0)
        {
            scrollOffset += contentHeight - popupLabel.contentHeight;
            if (scrollOffset > 0)
            {
                scrollOffset = 0;
            }
        }
        invalidate();
    }

    private void openPopup()
    {
        // Recorded so that closePopup can measure how far the group moved.
        savedTop = boundsTop;
        popupClosed = false;
        focusChild(selectedIndex);
        // selectedIndex must name an existing entry here.
        FormItem currentItem = items[selectedIndex];
        // A laid-out entry limits the visible region to its own row, at y = (height + gap) *
        // index; a height of 20, a gap of 2 and index 3 give y 66. Otherwise the region is the
        // whole group plus 20.
        if (currentItem.boundsTop != currentItem.boundsBottom)
        {
            internalY = (currentItem.preferredHeight +  verticalGap) * selectedIndex;
            internalHeight = currentItem.preferredHeight;
            internalX = 0;
            internalWidth = currentItem.preferredWidth;
        }
        else
        {
            internalX = 0;
            internalY = 0;
            internalHeight = preferredHeight + 20;
            internalWidth = preferredWidth;
        }
    }

    public boolean handleKey(int keyCode, int action)
    {
        // An empty group never consumes a key.
        if (itemsList.size() == 0)
        {
            return false;
        }
        boolean relayEvent = true;
        // A closed popup does not pass keys on to the list, so FIRE and number keys reach the
        // handling below.
        if (popup && popupClosed)
        {
            relayEvent = false;
        }
        boolean consumed = relayEvent && super.handleKey(keyCode, action);
        if (!consumed)
        {
            if (action == Canvas.FIRE)
            {
                if (multiple)
                {
                    ((CheckItem) focusedItem).toggle();
                }
                else if (popup)
                {
                    if (popupClosed)
                    {
                        openPopup();
                    }
                    else
                    {
                        setSelected(focusedIndex, true);
                        closePopup();
                    }
                    invalidate();
                }
                else
                {
                    setSelected(focusedIndex, true);
                    if (defaultSelectable)
                    {
                        // In implicit mode, choosing an entry also sends selectCommand, or the
                        // shared select command if none is set, to the screen's command listener.
                        Poller poller = getScreen();
                        if (poller != null)
                        {
                            Command command = selectCommand;
                            if (command == null)
                            {
                                command = SelectionList.SELECT_COMMAND;
                            }
                            poller.callCommandListener(command);
                        }
                    }
                }
                // The implicit type never notifies. A popup notifies only when FIRE leaves it
                // closed, which means after a choice is committed and not when it opens.
                if (choiceType != Choice.IMPLICIT)
                {
                    if (!popup || popupClosed)
                    {
                        if (getScreen() instanceof FormScreen)
                        {
                            notifyStateChanged();
                        }
                    }
                }
                consumed = true;
            }
            else if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9)
            {
                // Keys 1 to 9 pick entries 0 to 8, so key 3 picks index 2. Number keys are ignored
                // while the popup is closed.
                int index = keyCode - Canvas.KEY_NUM1;
                if (index < itemsList.size())
                {
                    if (!popup || !popupClosed)
                    {
                        setSelected(index, true);
                        if (popup)
                        {
                            closePopup();
                        }
                        if (choiceType != Choice.IMPLICIT)
                        {
                            if (getScreen() instanceof FormScreen)
                            {
                                notifyStateChanged();
                            }
                        }
                        if (defaultSelectable)
                        {
                            Poller poller = getScreen();
                            if (poller != null)
                            {
                                Command command = selectCommand;
                                if (command == null)
                                {
                                    command = SelectionList.SELECT_COMMAND;
                                }
                                poller.callCommandListener(command);
                            }
                        }
                        consumed = true;
                    }
                }
            }
            else if (popup && !popupClosed)
            {
                // Any other key that the list did not consume, pressed while the popup is open,
                // collapses it.
                closePopup();
                consumed = true;
            }
        }
        return consumed;
    }

    public void setStyle(ValueTable style)
    {
        // For a popup, a closed group restyles its label, while an open one is first collapsed
        // without touching the label. Both cases then apply the style to the group and tell the
        // screen.
        if (popup)
        {
            if (popupClosed)
            {
                popupLabel.setStyle(style);
            }
            else
            {
                popupClosed = true;
                invalidate();
            }
            applyStyle(style);
            Poller poller = getScreen();
            if (poller != null)
            {
                poller.itemStyleCleared(this);
            }
        }
        else
        {
            super.setStyle(style);
        }
    }

    public ValueTable replaceStyle(ValueTable style)
    {
        // Returns the itemStyle that was in effect before the replacement.
        if (popup && popupClosed)
        {
            ValueTable prev = itemStyle;
            popupLabel.setStyle(style);
            applyStyle(style);
            Poller poller = getScreen();
            if (poller != null)
            {
                poller.itemStyleReplaced(this);
            }
            return prev;
        }
        return super.replaceStyle(style);
    }

    public void setScreenStyle(ValueTable style, boolean ignoreBackground)
    {
        super.setScreenStyle(style, ignoreBackground);
        if (popup && popupLabel.image == null)
        {
        }
    }

    public void onItemCommand(Command command, FormItem item)
    {
        // SelectionList.SELECT_COMMAND and selectCommand both commit the focused entry and toggle the
        // popup.
        if (command == SelectionList.SELECT_COMMAND || command == selectCommand)
        {
            // With a focused entry, the command commits it and toggles the popup. Without focus,
            // it only opens a closed popup that already has a choice.
            if (focusedIndex != -1)
            {
                setSelected(focusedIndex, true);
                if (popup)
                {
                    if (popupClosed)
                    {
                        openPopup();
                    }
                    else
                    {
                        closePopup();
                    }
                    requestRepaint();
                }
            }
            else if (popup && popupClosed && selectedIndex != -1)
            {
                openPopup();
            }
        }
        else if (itemListener != null)
        {
            // Every other command is passed on unchanged, with the item it came from.
            itemListener.onItemCommand(command, item);
        }
    }
}
