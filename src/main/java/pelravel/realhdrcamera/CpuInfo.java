package pelravel.realhdrcamera;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

// Helper class that gets info about the cpus.
public class CpuInfo {
    public static int getCoreCount(){
        // Never below 1, even if the directory listing finds no entries.
        return Math.max(countCpuCores(),1);
    }

    public static int countCpuCores() {
    // Find the number of cpu cores.
        int cores;
        try {
            // Get directory containing CPU info
            class CpuDirFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    //Check if filename is "cpu", followed by a number
                    final String cpudir="cpu[0-9]+";
                    try {
                        // matches() must cover the whole name, so cpu0, cpu1 and up pass, while
                        // cpufreq and cpuidle do not.
                        if (Pattern.matches(cpudir, pathname.getName())) {
                            return true;
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            }
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuDirFilter());
            // listFiles returns null if the directory cannot be read. The resulting exception
            // falls back to availableProcessors.
            cores = files.length;
        } catch(Exception e) {
            try {
                cores = Runtime.getRuntime().availableProcessors();
            } catch(Exception e2) {
                cores = 1;
            }
        }
        return cores;
    }
}
