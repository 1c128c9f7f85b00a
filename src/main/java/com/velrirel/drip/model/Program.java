package com.velrirel.drip.model;

/**
 * A program of a controller: its name, its id on the server (numeric text) and, for lists that
 * number the programs, its 1-based number.
 */
public class Program {

    private int mNumber;
    private String mProgramName;
    private String mProgramId;

    public Program(String programName, String programId) {
        this(0, programName, programId);
    }

    public Program(int number, String programName, String programId) {
        this.mNumber = number;
        this.mProgramName = programName;
        this.mProgramId = programId;
    }

    public int getNumber() {
        return mNumber;
    }

    public String getProgramName() {
        return mProgramName;
    }

    public String getProgramId() {
        return mProgramId;
    }
}
