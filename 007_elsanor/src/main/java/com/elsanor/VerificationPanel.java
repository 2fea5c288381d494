/*
 * Swing panel with the certificate, files and summary labels in a left column and the action
 * buttons beside them, placed with GroupLayout. The listeners reach back into the package-visible
 * fields: the chooser directories, the selection handler and the two select buttons. Outside code
 * moves the panel between states through its public methods. These turn video selection on or off,
 * swap the video button for the clear button and back, and pass in label updater objects that
 * write into the private labels.
 */
package com.elsanor;

import java.awt.Dimension;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.elsanor.waver.ui.swing.IconId;
import com.elsanor.waver.ui.swing.IconLoader;
import com.elsanor.waver.ui.swing.SelectionHandler;

public final class VerificationPanel extends JPanel
{
    /**
     * The labels stay private, and only updater objects passed to the update methods below change
     * their content.
     */
    private final JLabel certificateLabel;
    private final JLabel filesLabel;
    private final JLabel summaryLabel;

    /**
     * These two are package-visible so the listeners can use them as parents of their chooser
     * dialogs.
     */
    final JButton selectCertificateButton;
    final JButton selectVideoButton;
    /**
     * The clear button is in neither layout group at first and enters only through layout.replace
     * in showClearButton.
     */
    private final JButton clearSelectionButton;

    private final GroupLayout layout;

    ChooserDirectories chooserDirectories;
    final SelectionHandler selectionHandler;

    public VerificationPanel(SelectionHandler selectionHandler)
    {
        this.selectionHandler = selectionHandler;
        chooserDirectories = new ChooserDirectories(this);

        (layout = new GroupLayout(this)).setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        setLayout(layout);

        certificateLabel = CertificateLabelUpdater.createLabel();
        selectCertificateButton = new JButton("Select Certificate");
        filesLabel = FilesLabelUpdater.createLabel();
        selectVideoButton = new JButton("Select Video File(s)");
        clearSelectionButton = new JButton("Clear Selection");
        summaryLabel = SummaryLabelUpdater.createLabel();

        selectCertificateButton.addActionListener(new SelectCertificateListener(this));
        selectVideoButton.addActionListener(new SelectVideoListener(this));
        // Video selection starts disabled, and enableVideoSelection turns it on.
        selectVideoButton.setEnabled(false);
        clearSelectionButton.addActionListener(new ClearSelectionListener(this));

        // The labels can grow without limit in width but are capped at 32 pixels high, while the
        // buttons keep at least 200 by 32. Extra width therefore goes to the label column.
        certificateLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        selectCertificateButton.setMinimumSize(new Dimension(200, 32));
        filesLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        selectVideoButton.setMinimumSize(new Dimension(200, 32));
        clearSelectionButton.setMinimumSize(new Dimension(200, 32));
        summaryLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));

        // Horizontally there are two columns: the labels, then the buttons. The summary row has no
        // button, so the button column holds only two.
        final GroupLayout.SequentialGroup horizontalGroup;
        (horizontalGroup = layout.createSequentialGroup())
                .addGroup(layout.createParallelGroup()
                        .addComponent(certificateLabel)
                        .addComponent(filesLabel)
                        .addComponent(summaryLabel));
        horizontalGroup.addGroup(layout.createParallelGroup()
                .addComponent(selectCertificateButton)
                .addComponent(selectVideoButton));
        layout.setHorizontalGroup(horizontalGroup);

        // Vertically there are three rows, each aligning a label with its button along the leading
        // edge.
        final GroupLayout.SequentialGroup verticalGroup;
        (verticalGroup = layout.createSequentialGroup())
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(certificateLabel)
                        .addComponent(selectCertificateButton));
        verticalGroup.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(filesLabel)
                .addComponent(selectVideoButton));
        verticalGroup.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(summaryLabel));

        layout.setVerticalGroup(verticalGroup);
    }

    public final void enableVideoSelection()
    {
        selectVideoButton.setEnabled(true);
    }

    public final void disableVideoSelection()
    {
        selectVideoButton.setEnabled(false);
    }

    /**
     * Locks certificate selection and puts the clear button into the video button's place in both
     * groups. GroupLayout.replace throws if the video button is not currently managed, so this
     * must not run twice without resetSelection in between.
     */
    public final void showClearButton()
    {
        selectCertificateButton.setEnabled(false);
        layout.replace(selectVideoButton, clearSelectionButton);
    }

    /**
     * Reverses showClearButton and has the same rule: the clear button must be in the layout. The
     * certificate label is left as it is.
     */
    public final void resetSelection()
    {
        selectCertificateButton.setEnabled(true);
        layout.replace(clearSelectionButton, selectVideoButton);
        filesLabel.setIcon(IconLoader.load(IconId.IC_FILES_NONE));

        FilesLabelUpdater.resetLabel(filesLabel);
        SummaryLabelUpdater.resetLabel(summaryLabel);
    }

    /**
     * Each update method only points the given updater at its label, and the updater decides the
     * text, icon and tooltip.
     */
    public final void updateCertificateLabel(CertificateLabelUpdater certificateUpdater)
    {
        certificateUpdater.updateLabel(certificateLabel);
    }

    public final void updateFilesLabel(FilesLabelUpdater filesUpdater)
    {
        filesUpdater.updateLabel(filesLabel);
    }

    public final void updateSummaryLabel(SummaryLabelUpdater summaryUpdater)
    {
        summaryUpdater.updateLabel(summaryLabel);
    }
}
