// Stand-in for the host platform's job kinds; business jobs are BIZ.
package kd.bos.schedule.api;

public enum JobType {
    BIZ
}
