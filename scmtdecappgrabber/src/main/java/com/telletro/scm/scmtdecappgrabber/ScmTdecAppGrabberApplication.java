/*
 * Starts the Spring Boot application, whose component scanning picks up the grabber controller and
 * service in its subpackages.
 */
package com.telletro.scm.scmtdecappgrabber;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ScmTdecAppGrabberApplication {

    public static void main(String[] args) {
        SpringApplication.run(ScmTdecAppGrabberApplication.class, args);
    }
}
