package co.uk.dralavan.approvals.scheduler;

import co.uk.dralavan.approvals.service.ApprovalMaintenanceService;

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
 * Scheduled job that saves basic approval statistics through the maintenance service.
 */
@Named("approvalStatsJobRunner")
public class ApprovalStatsJobRunner implements JobRunner {

    @ComponentImport
    private final TransactionTemplate transactionTemplate;

    private final ApprovalMaintenanceService approvalMaintenanceService;

    /**
     * Constructor for the approval stats job runner.
     *
     * @param transactionTemplate The template for running transactions.
     */
    @Inject
    public ApprovalStatsJobRunner(TransactionTemplate transactionTemplate, ApprovalMaintenanceService approvalMaintenanceService) {
        this.transactionTemplate = transactionTemplate;
        this.approvalMaintenanceService = approvalMaintenanceService;
    }

    /**
     * Runs the job. Triggered by the scheduler. This will save basic approval stats.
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
            // Saving the stats runs inside one transaction opened by the template.
            transactionTemplate.execute(approvalMaintenanceService::saveSystemStats);

            return JobRunnerResponse.success();
        }
        catch (Exception e) {
            // Any exception is reported to the scheduler as a failed run instead of being thrown
            // out of runJob.
            return JobRunnerResponse.failed(e);
        }
    }
}
