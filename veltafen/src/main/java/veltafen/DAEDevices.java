/*
 * Collects devices added from another thread into a list and copies them into a read-only,
 * single-selection table on a Swing timer, so new rows appear only while the refresh timer runs.
 * The list and the table model are guarded by the same lock. Rows are appended in list order, so
 * row i shows list entry i until clear() empties both. The panel also builds the HTTP port field
 * that getGlobalHTTPPort reads.
 */
package veltafen;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

/**
 * The table of found devices and the HTTP port field.
 */
public class DAEDevices extends JPanel {

    public JTable devicesTable;
    public JTextField globalHTTPPortTf;
    private final DefaultTableModel model = new DefaultTableModel(new Object[]{"Name", "MAC", "IP"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    /**
     * Devices in discovery order; the table's row count marks how many of them are already shown.
     */
    private final List<Device> found = new ArrayList<Device>();
    // moves the devices found by the scan thread into the table
    private final Timer refreshTimer = new Timer(100, e -> refreshTable());

    public DAEDevices(MainWindow mw) {
        super(new BorderLayout());
        devicesTable = new JTable(model);
        devicesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        add(new JScrollPane(devicesTable), BorderLayout.CENTER);
        mw.add(this, BorderLayout.CENTER);

        globalHTTPPortTf = new JTextField("80");
        JPanel portPanel = new JPanel(new GridLayout(1, 2, 5, 5));
        portPanel.setBackground(Color.white);
        portPanel.add(new JLabel("HTTP port:"));
        portPanel.add(globalHTTPPortTf);
        // The port panel is stored in a static field of MainWindow rather than added to this
        // panel.
        MainWindow.HTTPPortWrapper = portPanel;
    }

    /**
     * A MAC already in the list, by exact string match, is ignored, so repeated replies from one
     * device give one row.
     */
    public synchronized void addNewDeviceToList(String name, String mac, String ip) {
        for (Device d : found) {
            if (d.mac.equals(mac)) {
                return;
            }
        }
        found.add(new Device(name, mac, ip));
    }

    public synchronized void clear() {
        found.clear();
        model.setRowCount(0);
    }

    public void startRefreshTable() {
        refreshTimer.start();
    }

    public void stopRefreshTable() {
        refreshTimer.stop();
    }

    private synchronized void refreshTable() {
        // Appends only the entries past the current row count: with 3 rows shown and 5 devices
        // found, entries 3 and 4 are added.
        for (int i = model.getRowCount(); i < found.size(); i++) {
            Device d = found.get(i);
            model.addRow(new Object[]{d.name, d.mac, d.ip});
        }
    }

    /**
     * Whether the table shows every device found.
     */
    public synchronized boolean scaningReady() {
        return model.getRowCount() == found.size();
    }

    public synchronized int count() {
        return found.size();
    }

    /**
     * The selected row's device, null when none is selected.
     */
    public synchronized Device getCurrentDevice() {
        int row = devicesTable.getSelectedRow();
        // Works because the row index equals the list index; -1 for no selection gives null.
        return row < 0 ? null : found.get(row);
    }

    public int getGlobalHTTPPort() {
        // Throws NumberFormatException when the field is not a whole number; surrounding spaces
        // are allowed.
        return Integer.parseInt(globalHTTPPortTf.getText().trim());
    }

    public static class Device {

        private final String name;
        private final String mac;
        private final String ip;

        Device(String name, String mac, String ip) {
            this.name = name;
            this.mac = mac;
            this.ip = ip;
        }

        public String getIp() {
            return ip;
        }
    }
}
