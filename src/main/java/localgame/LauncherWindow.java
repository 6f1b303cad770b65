package localgame;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/** The small window that shows the update's progress and, after a failure, offers a repair. */
final class LauncherWindow extends JFrame {
    private final JLabel status = new JLabel("Starting ");
    private final JProgressBar bar = new JProgressBar();
    /** Hidden until a failure, since the error messages tell the player to choose it. */
    private final JButton repair = new JButton("Repair installation");
    private Runnable retry = () -> {};

    LauncherWindow(String brand) {
        super(brand);
        BrandingAssets.installIcon(this);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        bar.setIndeterminate(true);
        repair.setVisible(false);
        // The button hides itself first, so one failure starts at most one retry.
        repair.addActionListener(event -> {
            repair.setVisible(false);
            bar.setIndeterminate(true);
            retry.run();
        });
        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        panel.add(status, BorderLayout.NORTH);
        panel.add(bar, BorderLayout.CENTER);
        panel.add(repair, BorderLayout.SOUTH);
        setContentPane(panel);
        setMinimumSize(new Dimension(480, 0));
        pack();
        setLocationRelativeTo(null);
    }

    /** Called from the update worker, so the label is changed on the event thread. */
    void progress(String message) {
        SwingUtilities.invokeLater(() -> status.setText(message));
    }

    /** Called on the event thread. */
    void failure(String message, Runnable retry) {
        this.retry = retry;
        status.setText(message);
        bar.setIndeterminate(false);
        repair.setVisible(true);
        pack();
    }
}
