package co.uk.dralavan.approvals.scheduler;

import co.uk.dralavan.approvals.service.ApprovalService;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

/**
 * Scheduler job that expires outdated approvals. It is registered under the bean name given here.
 */
@Named("approvalExpiryJobRunner")
public class ApprovalExpiryJobRunner implements JobRunner {

    @ComponentImport
    private final TransactionTemplate transactionTemplate;

    private final ApprovalService approvalService;

    /**
     * Constructor for the approval expiry job runner.
     *
     * @param transactionTemplate The template for running transactions.
     */
    @Inject
    public ApprovalExpiryJobRunner(TransactionTemplate transactionTemplate, ApprovalService approvalService) {
        this.transactionTemplate = transactionTemplate;
        this.approvalService = approvalService;
    }

    /**
     * Runs the job. Triggered by the scheduler. This will expire any outdated approvals.
     *
     * @param request The details of the job being run.
     * @return A response containing details of the job's completion.
     */
    @Nullable
    @Override
    public JobRunnerResponse runJob(@Nonnull JobRunnerRequest request) {
        // Both paths return a response, so this method never returns null despite @Nullable.
        try
        {
            // The whole expiry runs inside one transaction opened by the template.
            transactionTemplate.execute(approvalService::expireOutdatedApprovals);

            return JobRunnerResponse.success();
        }
        catch (Exception e) {
            // Any exception is reported to the scheduler as a failed run instead of being thrown
            // out of runJob.
            return JobRunnerResponse.failed(e);
        }
    }
}
